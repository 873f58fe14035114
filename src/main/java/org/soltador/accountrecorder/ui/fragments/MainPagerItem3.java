/*
 * Fills the third page of the main screen's swipe grid with four tiles: data management, monthly
 * budget, feedback and settings. Taps open the matching screen. The constructor passes the tiles
 * to the base fragment, which calls onItemClick with the tapped tile's index.
 */
package org.soltador.accountrecorder.ui.fragments;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.ui.BudgetManagerActivity;
import org.soltador.accountrecorder.ui.CustomFeedbackActivity;
import org.soltador.accountrecorder.ui.DataManagerActivity;
import org.soltador.accountrecorder.ui.SettingActivity;

/**
 * 第三个滑动菜单项
 */

public class MainPagerItem3 extends MainPagerItemFragment {
    /**
     * Positions 0 to 3 in onItemClick follow this add order.
     */
    public MainPagerItem3() {
        ArrayList<GridItem> items = new ArrayList<GridItem>();
        items.add(new GridItem(R.drawable.data_manager, "数据管理"));
        items.add(new GridItem(R.drawable.budget, "每月预算"));
        items.add(new GridItem(R.drawable.communication256, "用户反馈"));
        items.add(new GridItem(R.drawable.setting, "设置"));
        setGridItems(items);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position){
            case 0:
                // The timing only covers the startActivity call, which queues the launch and
                // returns. The result is logged as a warning under the tag "MainUIHelper" and says
                // nothing about when the screen appears.
                long t1 = System.currentTimeMillis();
                Intent i = new Intent(getActivity(), DataManagerActivity.class);
                getActivity().startActivity(i);
                long t2 = System.currentTimeMillis();
                Log.w("MainUIHelper", "tt="+(t2-t1));
                break;
            case 1:
                // The other three tiles start their screens with no extras.
                Intent i3 = new Intent(getActivity(), BudgetManagerActivity.class);
                getActivity().startActivity(i3);
                break;
            case 2:
                Intent i2 = new Intent(getActivity(), CustomFeedbackActivity.class);
                getActivity().startActivity(i2);
                break;
            case 3:
                Intent i4 = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(i4);
                break;
        }
    }
}
