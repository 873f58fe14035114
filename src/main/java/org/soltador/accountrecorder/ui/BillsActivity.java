/*
 * Shows the bill lists in three tabs: date, month and category. Each tab hosts its own activity.
 * onTabChanged recolours the tab titles so that only the selected one is white. The options menu
 * opens the contacts list or the advanced search.
 */
package org.soltador.accountrecorder.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.ui.statistics.AdvanceSearchActivity;

public class BillsActivity extends TabActivity implements TabHost.OnTabChangeListener{
	TabHost mTabHost;
	TabWidget mTabWidget;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_category_layout);
		mTabHost = getTabHost();
		View billByDateView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView txtDate = (TextView) billByDateView.findViewById(R.id.title);
		txtDate.setText("日期");
		
		View billByMonthView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView txtMonth = (TextView) billByMonthView.findViewById(R.id.title);
		txtMonth.setText("月份");
		
		View billByContacts = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView txtContacts = (TextView) billByContacts.findViewById(R.id.title);
		txtContacts.setText("类别");
		
		
		// The order of addTab sets the tab indices, and onTabChanged compares those indices with
		// the current tab.
		mTabHost.addTab(mTabHost.newTabSpec("billbydate").setIndicator(billByDateView).setContent(
				new Intent(this, BillsByDateActivity.class)));
		
		mTabHost.addTab(mTabHost.newTabSpec("billbymonth").setIndicator(billByMonthView).setContent(
				new Intent(this, BillsByMonthActivity.class)));
		
		mTabHost.addTab(mTabHost.newTabSpec("billbycontacts").setIndicator(billByContacts).setContent(
				new Intent(this, BillsByGoodsCategory.class)));
		
		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setBackgroundResource(R.drawable.tab_widget_shape);
		
		mTabHost.setCurrentTab(0);
		// Called by hand because the listener is attached only afterwards, so the colours for tab
		// 0 are applied at start.
		onTabChanged("");
		mTabHost.setOnTabChangedListener(this);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		int currentTab = mTabHost.getCurrentTab();
		for(int i = 0; i < mTabWidget.getChildCount(); ++i) {
			View child = (View)mTabWidget.getChildAt(i);
			TextView tv = (TextView)child.findViewById(R.id.title);
			if( currentTab == i ){
				tv.setTextColor(Color.parseColor("#FFFFFF"));
			}else{
				tv.setTextColor(getResources().getColor(R.color.line));
			}
			tv.invalidate();
		}
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 and 1 are the cases matched in onOptionsItemSelected.
		menu.add(0,0, 0, "联系人");
		menu.add(0, 1, 0, getString(R.string.advance_search));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch(item.getItemId()){
		case 0:
			intent = new Intent(this, BillsByContactsActivity.class);
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(this, AdvanceSearchActivity.class);
			startActivity(intent);
			break;
		}
		// The superclass result is returned even after an item has been handled here.
		return super.onOptionsItemSelected(item);
	}
	
	
}
