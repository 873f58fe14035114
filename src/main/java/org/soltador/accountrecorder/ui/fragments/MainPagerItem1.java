/*
 * Fills the first page of the main screen's swipe grid with four tiles and opens the matching
 * screen when one is tapped. The constructor builds the tile list and hands it to the base
 * fragment through setGridItems. The base fragment draws the tiles and routes taps to onItemClick.
 * The order of the add calls fixes each tile's grid position, and the position cases in
 * onItemClick rely on that order.
 */
package org.soltador.accountrecorder.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AddIncomeCreditActivity;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.BillsActivity;
import org.soltador.accountrecorder.ui.statistics.StatisticsActivity;

/**
 * 第一个滑动菜单项
 */

public class MainPagerItem1 extends MainPagerItemFragment {


    public MainPagerItem1() {
        ArrayList<GridItem> items = new ArrayList<GridItem>();
        items.add(new GridItem(R.drawable.coins_add, "收入一笔"));
        items.add(new GridItem(R.drawable.coins_delete, "支出一笔"));
        items.add(new GridItem(R.drawable.checklist256, "账目清单"));
        items.add(new GridItem(R.drawable.statistics, "数据统计"));
        setGridItems(items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is the tile's index in the list built by the constructor; any other value
        // matches no case and does nothing.
        switch (position){
            case 0:
                Intent i = new Intent(getActivity(), AddIncomeCreditActivity.class);
                // The "type" extra tells the add screens what is being recorded: TYPE_INCOME here,
                // TYPE_SPEND for the spend item below, and TYPE_GROUP_SPEND for the group-spend
                // item in MainPagerItem2.
                i.putExtra("type", Utility.TYPE_INCOME);
                getActivity().startActivity(i);
                break;
            case 1:
                Intent i2 = new Intent(getActivity(), AddSpendCreditActivity.class);
                i2.putExtra("type", Utility.TYPE_SPEND);
                // The spend screen gets "mode" 1 only when the stored setting "add_credit_widzard"
                // is true; it defaults to false, and then no mode extra is sent.
                boolean isOpenWizard = DB.getInstance(getActivity()).getBooleanSetting("add_credit_widzard", false);
                if(isOpenWizard){
                    i2.putExtra("mode", 1);
                }
                getActivity().startActivity(i2);
                break;
            case 2:
                // Unlike the two add screens, the bill list and the statistics screen are started
                // with no extras.
                Intent i3 = new Intent(getActivity(), BillsActivity.class);
                getActivity().startActivity(i3);
                break;
            case 3:
                Intent i4 = new Intent(getActivity(), StatisticsActivity.class);
                getActivity().startActivity(i4);
                break;
        }
    }
}
