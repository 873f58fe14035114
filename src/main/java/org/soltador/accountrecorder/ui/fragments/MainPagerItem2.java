/*
 * Fills the second page of the main screen's swipe grid with four tiles: group spend, borrow and
 * lend, category editing and templates. Taps open the matching screen. As on the other pages, the
 * constructor passes its tile list to the base fragment through setGridItems, and the base
 * fragment routes taps back to onItemClick. Each case number in the switch must match the tile's
 * place in that list.
 */
package org.soltador.accountrecorder.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.ui.AddBorrowReturnActivity;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.EditCategoryActivity;
import org.soltador.accountrecorder.ui.TemplateActivity;

/**
 * 第二个滑动菜单项
 */
public class MainPagerItem2 extends MainPagerItemFragment {



    /**
     * The list order fixes the positions used by onItemClick, so reordering these lines means
     * reordering the switch cases too.
     */
    public MainPagerItem2() {
        ArrayList<GridItem> items = new ArrayList<GridItem>();
        items.add(new GridItem(R.drawable.users, "团体支出"));
        items.add(new GridItem(R.drawable.inout, "借入借出"));
        items.add(new GridItem(R.drawable.edit, "编辑类别"));
        items.add(new GridItem(R.drawable.template, "记账模板"));

        setGridItems(items);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position){
            case 0:
                Intent i = new Intent(getActivity(), AddSpendCreditActivity.class);
                // This reuses the spend screen with TYPE_GROUP_SPEND, which keeps it apart from the
                // TYPE_SPEND that MainPagerItem1 sends for an ordinary expense.
                i.putExtra("type", Utility.TYPE_GROUP_SPEND);
                getActivity().startActivity(i);
                break;
            case 1:
                // The borrow and return screen is always opened with "mode" 1 from this tile, and
                // it gets no "type" extra.
                Intent i2 = new Intent(getActivity(), AddBorrowReturnActivity.class);
                i2.putExtra("mode", 1);
                getActivity().startActivity(i2);
                break;
            case 2:
                // The category editor is started with no extras.
                Intent i3 = new Intent(getActivity(), EditCategoryActivity.class);
                getActivity().startActivity(i3);
                break;
            case 3:
                Intent i4 = new Intent(getActivity(), TemplateActivity.class);
                // The template screen is always opened with MODE_EDIT from this grid.
                i4.putExtra("mode", TemplateActivity.MODE_EDIT);
                getActivity().startActivity(i4);
                break;
        }
    }
}
