/*
 * Hosts two tabs, income and spend, each embedding its own category activity under a custom
 * indicator view. onTabChanged colors the selected tab's title white and the others with
 * R.color.line. The add-category menu item is forwarded to whichever embedded activity is current,
 * and that activity must implement IEditCategory.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class EditCategoryActivity extends BaseTabActivity implements TabHost.OnTabChangeListener, View.OnTouchListener {

    TabHost mTabHost;
    TabWidget mTabWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_category_layout);
        mTabHost = getTabHost();

        View v1 = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        TextView title = (TextView) v1.findViewById(R.id.title);
        title.setText(getString(R.string.income));

        View v2 = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        TextView title2 = (TextView) v2.findViewById(R.id.title);
        title2.setText(getString(R.string.spend));
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec("income")
                .setIndicator(v1)
                .setContent(new Intent(this, IncomeGoodsCategoryActivity.class));
        mTabHost.addTab(tabSpec);


        tabSpec = mTabHost.newTabSpec("spend")
                .setIndicator(v2)
                .setContent(new Intent(this, SpendGoodsCategoryActivity.class));
        mTabHost.addTab(tabSpec);

        mTabWidget = mTabHost.getTabWidget();
        mTabWidget.setBackgroundResource(R.drawable.tab_widget_shape);
        mTabHost.setCurrentTab(0);
        // Called by hand because the listener is registered only on the next line, so
        // setCurrentTab(0) does not trigger it. The tabId argument is used only for logging.
        onTabChanged("");
        mTabHost.setOnTabChangedListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_category:
                LocalActivityManager lam = getLocalActivityManager();
                Activity activity = lam.getCurrentActivity();
                // The cast requires every embedded tab activity to implement IEditCategory, or a
                // ClassCastException is thrown.
                IEditCategory iedit = (IEditCategory)activity;
                iedit.showAddCategory();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_category, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.e("EditCategory", tabId);

        int currTab = mTabHost.getCurrentTab();

        // Assumes every child of the widget is a tab_indicator view containing R.id.title, as
        // added in onCreate.
        for (int i = 0; i < mTabWidget.getChildCount(); i++) {
            View v = mTabWidget.getChildAt(i);
            TextView tv = (TextView) v.findViewById(R.id.title);

            if (currTab == i) {
                tv.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                tv.setTextColor(getResources().getColor(R.color.line));
            }
            tv.invalidate();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.e("EditCategory", "onTouch");
        // Returning false leaves the touch unconsumed.
        return false;
    }

    /**
     * showAddCategory is called on the current tab's activity when the add-category menu item is
     * chosen.
     */
    public static interface IEditCategory {
        void showAddCategory();
    }


}
