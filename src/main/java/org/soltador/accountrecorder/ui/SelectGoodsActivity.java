/*
 * Hosts two tabs for picking goods: the first embeds RecentGoodsActivity, the second
 * SpendGoodsCategoryActivity with type set to true. The goods table is checked through DB before
 * either tab is built. onTabChanged recolours the tab titles, white for the current tab and gray
 * for the others.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.provider.DB;

public class SelectGoodsActivity extends BaseTabActivity implements
        TabHost.OnTabChangeListener {

    TabHost mTabHost;
    TabWidget mTabWidget;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_category_layout);

        DB db = DB.getInstance(this);
        db.checkGoodsTable();

        mTabHost = getTabHost();
        // Each tab gets its own inflated tab_indicator, since one view cannot be attached to two
        // parents.
        View inAtComeTab = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, null);
        TextView textView = (TextView) inAtComeTab.findViewById(R.id.title);
        textView.setText("常用");

        View spendTab = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, null);
        textView = (TextView) spendTab.findViewById(R.id.title);
        textView.setText("所有");
        // The tags income and spend are never read by onTabChanged, which works from the current
        // tab index instead.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("income")
                .setIndicator(inAtComeTab)
                .setContent(new Intent(this, RecentGoodsActivity.class));
        mTabHost.addTab(tabSpec);
        Intent spendIntent = new Intent(SelectGoodsActivity.this,
                SpendGoodsCategoryActivity.class);
        spendIntent.putExtra("type", true);
        tabSpec = mTabHost.newTabSpec("spend").setIndicator(spendTab)
                .setContent(spendIntent);
        mTabHost.addTab(tabSpec);
        mTabWidget = mTabHost.getTabWidget();
        mTabWidget.setBackgroundResource(R.drawable.tab_widget_shape);

        // Index 1 opens on the all-goods tab. The listener is not registered yet, so onTabChanged
        // is called by hand to colour the titles once.
        mTabHost.setCurrentTab(1);
        onTabChanged("");

        mTabHost.setOnTabChangedListener(this);

    }

    @Override
    public void onTabChanged(String tabId) {

        int now = mTabHost.getCurrentTab();
        // Every indicator is recoloured on each change, so only the current tab's title ends up
        // white.
        for (int i = 0; i < mTabWidget.getChildCount(); i++) {
            TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(
                    R.id.title);

            if (now == i) {
                tv.setTextColor(Color.parseColor("#FFFFFF"));
            } else {// 未选中
                tv.setTextColor(getResources().getColor(R.color.tab_gray)); // unselected
            }
            tv.invalidate();
        }

    }
}
