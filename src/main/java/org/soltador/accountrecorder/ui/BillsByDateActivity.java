/*
 * Shows bills grouped by date in an expandable list. Each group is a date entry, and its children
 * are the credits for that entry in mCreditHashMap. onCreate builds the date entries, either for a
 * start/end range or by default, and passes both the list and the map to the adapter. A group's
 * "more" button stores its position in mGroupPos and opens a popup menu, whose handler reads that
 * position to add, delete, chart or export that date. Clicking a child opens the detail screen for
 * a result, and onActivityResult then either reloads every group or removes the deleted row in
 * place.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter.Entry;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter.OnListMoreClickListener;
import org.soltador.accountrecorder.ui.statistics.GoodsCategoryStatistisActivity;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenu;
import org.soltador.utils.ExportUtil;
import org.soltador.utils.Feedback;

public class BillsByDateActivity extends BaseActivity implements
		OnChildClickListener, OnItemLongClickListener {

	/**
	 * Sets the no-bills hint from the size of mDateList. It runs after the entries are built and
	 * after a group is deleted, so emptying the list brings the hint back.
	 */
	private void showNoBillsHint() {
		if(mDateList.size() > 0) {
			findViewById(R.id.textViewNoBills).setVisibility(View.GONE);
		} else {
			findViewById(R.id.textViewNoBills).setVisibility(View.VISIBLE);
		}
	}

	ExpandableListView mListView;
	MyExpandableListAdapter mAdapter;
	ArrayList<Entry> mDateList;
	int CODE_ADD_FROM_LSIT = 10;
	/**
	 * Credits per date entry. This map starts empty; in this file it is filled only by the reload
	 * in onActivityResult. A missing key means no list is held here for that date.
	 */
	HashMap<Entry, ArrayList<Credit>> mCreditHashMap = new HashMap<Entry, ArrayList<Credit>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billsbydate);
		setTitle("账目清单");
		setSubTitle(getString(R.string.moreBillsHint));
		
		DB.getInstance(this);
        
        Intent intent = getIntent();
        // The type defaults to 1, and only 0 selects the range branch. In that branch start and
        // end default to 0 and a non-empty title replaces the default one.
        int type = intent.getIntExtra("type", 1);
        if(type == 0) {
        	String title = intent.getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
			long start = intent.getLongExtra("start", 0);
			long end = intent.getLongExtra("end", 0);
        	mDateList = Utility.buildDateEntries(this, start, end);
        } else {
        	mDateList = Utility.buildDateEntries(this);
        }
        showNoBillsHint();
        
        mAdapter = new MyExpandableListAdapter(this, mDateList, mCreditHashMap);
        mAdapter.setOnListMoreOnClickListener(mListMoreClickListener);
        mListView = (ExpandableListView)findViewById(R.id.billsListView);
        mListView.setAdapter(mAdapter);
        mListView.setChildDivider(getResources().getDrawable(R.drawable.line));
        mListView.setOnChildClickListener(this);
        mListView.setGroupIndicator(getResources().getDrawable(R.drawable.expand_list_group_indicator));
	}

	/**
	 * The result code from the detail screen meaning the shown credit was deleted. It is checked
	 * against resultCode whatever the requestCode was.
	 */
	static final int DELETE_FROM_DETAIL = 5;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the detail screen, the dates are rebuilt and every group's credits are
		// reloaded from the database; a delete (result 5) removes the row in place below.
		if(requestCode == BillsDetailActivity.SHOW_DATA && resultCode != DELETE_FROM_DETAIL) {
			DB db = DB.getInstance(this);
	        Intent intent = getIntent();
	        int type = intent.getIntExtra("type", 1);
	        if(type == 0) {
				long start = intent.getLongExtra("start", 0);
				long end = intent.getLongExtra("end", 0);
	        	mDateList = Utility.buildDateEntries(this, start, end);
	        } else {
	        	mDateList = Utility.buildDateEntries(this);
	        }
	        
	        // Maps each rebuilt entry to the credits the database returns for its key.
	        for(Entry entry : mDateList) {
				ArrayList<Credit> list = db.getCreditsByDate(entry.key);
				mCreditHashMap.put(entry, list);
			}
	        
	        mAdapter.setData(mDateList, mCreditHashMap);
	        
			mAdapter.notifyDataSetChanged();
		} else if(resultCode == DELETE_FROM_DETAIL) {
			if(data != null) {
				int id = data.getIntExtra("id", -1);
				
				int groupPosition = data.getIntExtra("groupPosition", -1);
				int childPosition = data.getIntExtra("childPosition", -1);
				// Both positions come from the extras put in onChildClick. A missing one reads as
				// -1, and then nothing changes.
				if(groupPosition != -1 && childPosition != -1) {
					Entry entry = mDateList.get(groupPosition);
					ArrayList<Credit> credits = mCreditHashMap.get(entry);
					// Removes by index, so the positions must still match the list as it was when
					// the detail screen was opened.
					credits.remove(childPosition);
					// A group left empty loses its map entry, but its date stays in mDateList.
					if(credits.size() == 0) {
						mCreditHashMap.remove(entry);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		} else if(requestCode == CODE_ADD_FROM_LSIT) {
			mCreditHashMap.clear();
			mAdapter.notifyDataSetChanged();
		}
		
	}

	
	PopupMenu mPopupMenu;
	/**
	 * The group whose more button was last clicked. It stays -1 until then, and while it is -1 the
	 * menu handler returns false without acting.
	 */
	int mGroupPos = -1;
	
	OnMenuItemClickListener mOnMenuItemClickListener = new OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(mGroupPos == -1) {
				return false;
			}
			if (item.getItemId() == R.id.menuAddSpend) {
				Intent intent = new Intent(BillsByDateActivity.this, AddSpendCreditActivity.class);
				intent.putExtra("type", 1);
				// The entry key is sent as the date, with type 1 for spending and 0 for income.
				intent.putExtra("date", mDateList.get(mGroupPos).key);
				startActivityForResult(intent, CODE_ADD_FROM_LSIT);
			} else if (item.getItemId() == R.id.menuAddIncome) {
				Intent intent = new Intent(BillsByDateActivity.this, AddIncomeCreditActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("date", mDateList.get(mGroupPos).key);
				startActivityForResult(intent, CODE_ADD_FROM_LSIT);
			} else if (item.getItemId() == R.id.menuDelete) {
				String date = mDateList.get(mGroupPos).display;
				AlertDialog.Builder builder = new AlertDialog.Builder(BillsByDateActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage("是否删除" + date + "的记录？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Reads mGroupPos when the user confirms, not when the menu was
								// opened.
								Entry entry = mDateList
										.get(mGroupPos);
								ArrayList<Credit> credits = mCreditHashMap.get(entry);
								// Without a mapped list, the group's credits are loaded from the
								// database so that its rows are removed too.
								if(credits == null) {
									credits = DB.getInstance(BillsByDateActivity.this).getCreditsByDate(entry.key);
								}
								if(credits != null) {
									DB db = DB.getInstance(BillsByDateActivity.this);
									for(Credit credit : credits) {
										db.removeCredit(credit._id);
									}
								}
								// The entry was fetched before this step, so removing it from the
								// list afterwards, which shifts later indexes, does not affect the
								// lookup.
								mCreditHashMap.remove(entry);
								mDateList.remove(mGroupPos);
								mAdapter.notifyDataSetChanged();
								showNoBillsHint();
							}
						});
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
				// Only delete returns true here; every other item falls through to the feedback
				// call and returns false.
				return true;
			} else if (item.getItemId() == R.id.menuIncomeGraphic || item.getItemId() == R.id.menuSpendGraphic) {
				// The -1 default is never kept, because this branch is entered only for the two
				// ids checked below.
				int incomeOrSpend = -1; //0 income, 1 spend
				if (item.getItemId() == R.id.menuIncomeGraphic) { //收入
					incomeOrSpend = 0;
				} else if(item.getItemId() == R.id.menuSpendGraphic) {  //花费
					incomeOrSpend = 1;
				}
				Intent intent = new Intent(BillsByDateActivity.this, GoodsCategoryStatistisActivity.class);
				String date = mDateList.get(mGroupPos).key;
				// The key is split on '-' into year, month and day, in that order; each part must
				// parse as an int, and a key with fewer than three parts throws.
				String[] dates = date.split("-");
				int year = Integer.parseInt(dates[0]);
				int month = Integer.parseInt(dates[1]);
				int day = Integer.parseInt(dates[2]);
				intent.putExtra("year", year);
				intent.putExtra("month", month);
				intent.putExtra("day", day);
				intent.putExtra("type", 1);
				intent.putExtra("incomeOrSpend", incomeOrSpend);
				startActivity(intent);
			} else if (item.getItemId() == R.id.menuExportCSV) {
				DB db = DB.getInstance(BillsByDateActivity.this);
				File dir = new File(
						"/sdcard/AccountRecorder/exports");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				Entry entry = mDateList
						.get(mGroupPos);
				// Exports only the credits currently held in the map for this entry.
				ArrayList<Credit> credits = mCreditHashMap.get(entry);
				
				// The version label is "v" plus the package versionName, or "?" when the lookup
				// fails.
				String version = "?";
				PackageManager pm = getPackageManager();
				try {
					PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
					version = "v" + info.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				
				String pathname = dir.getAbsolutePath()
						+ "/我的账本-" + entry.display + ".csv";
				// The path toast appears only when the export reports success.
				if(ExportUtil.exportCSV(BillsByDateActivity.this, version, entry.display, credits, pathname)) {
					Toast.makeText(BillsByDateActivity.this, "文件己导出到" + pathname,
							Toast.LENGTH_LONG).show();
				}
			} else if (item.getItemId() == R.id.menuExportHTML) {
				DB db = DB.getInstance(BillsByDateActivity.this);
				File dir = new File(
						"/sdcard/AccountRecorder/exports");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				Entry entry = mDateList
						.get(mGroupPos);
				ArrayList<Credit> credits = mCreditHashMap.get(entry);
				String pathname = dir.getAbsolutePath()
						+ "/我的账本-" + entry.display + ".html";
				if(ExportUtil.exportHtml(BillsByDateActivity.this, credits, pathname)) {
				}
			}
			// The menu item's title is reported to feedback for every item except delete, which
			// returns earlier.
			Feedback.feedbackOnMenuClick(BillsByDateActivity.this, "日期清单——" + item.getTitle());
			return false;
		}
	};
	
	OnListMoreClickListener mListMoreClickListener = new OnListMoreClickListener() {
		
		@Override
		public void onClick(View v, int position) {
			// The position is stored before the menu is shown, so the handler acts on this group.
			// The popup is created once and reused.
			mGroupPos = position;
			if(mPopupMenu == null) {
				mPopupMenu = new PopupMenu(BillsByDateActivity.this, R.menu.more_bills_actions);
				mPopupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
			}
			// Lines up the popup's right edge with the button's right edge; for example, a button
			// 120 wide and a popup 300 wide give an offset of -180.
			int offsetX = v.getWidth() - mPopupMenu.getWidth();
			mPopupMenu.show(v, offsetX, 0);
		}
	};
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns false, so the long click is not consumed.
		return false;
	}


	@Override
	public boolean onChildClick(ExpandableListView arg0, View v, int groupPos,
			int childPos, long id) {
		Intent intent = new Intent(this, BillsDetailActivity.class);
		Entry entry = mDateList.get(groupPos);
		// Takes the credit from the shared map, so that entry must already hold a list.
		Credit credit = mCreditHashMap.get(entry).get(childPos);
		intent.putExtra("id", credit._id);
		intent.putExtra("ac_type", credit.ac_type);
		intent.putExtra("type", credit.type);
		intent.putExtra("price", credit.price);
		intent.putExtra("goods", credit.goods);
		intent.putExtra("category", credit.category);
		intent.putExtra("date", credit.date);
		intent.putExtra("addres", credit.address);
		intent.putExtra("memo", credit.memo);
		
		// The positions travel with the intent so that a delete result can remove this exact row
		// without a reload.
		intent.putExtra("groupPosition", groupPos);
		intent.putExtra("childPosition", childPos);
		startActivityForResult(intent, BillsDetailActivity.SHOW_DATA);
		return false;
	}
	
}
