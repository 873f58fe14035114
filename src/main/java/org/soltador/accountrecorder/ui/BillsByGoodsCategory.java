/*
 * Shows bills in an expandable list, grouped either by goods category for income (type 0) or
 * spending (type 1), or by contact for borrowing (type 3) or lending (type 4) records. init
 * rebuilds the ordered group list mKeys and the map mCreditHashMap from DB queries, then passes
 * both to the adapter. Every later handler indexes mKeys by a group position and looks up that
 * group's credits in the map, so the two must stay in step. Tapping a child opens the detail
 * screen for a result, and onActivityResult updates or drops that one credit in place. A per-group
 * popup can delete a whole group or open its statistics.
 */
package org.soltador.accountrecorder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter.Entry;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter.OnListMoreClickListener;
import org.soltador.accountrecorder.ui.statistics.GoodsCategoryStatistisActivity;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenu;
import org.soltador.utils.Feedback;

public class BillsByGoodsCategory extends BaseActivity implements
		OnChildClickListener, OnItemLongClickListener, OnClickListener {

	// for menu
	FrameLayout mButtonType;
	PopupMenu mPopupMenu;
	
	PopupMenu mItemPopupMenu;
	/**
	 * Holds -1 until a group's more button is pressed; the delete and chart actions then read it
	 * as an index into mKeys.
	 */
	int mGroupPos; // for popup more menu

	DB mDB;

	ArrayList<GoodsCategory> mGoodsCategories;

	ExpandableListView mListView;
	/**
	 * Groups in display order; each element is also a key of mCreditHashMap, and group positions
	 * from list callbacks index into this list.
	 */
	ArrayList<Entry> mKeys;
	HashMap<Entry, ArrayList<Credit>> mCreditHashMap = new HashMap<Entry, ArrayList<Credit>>();
	MyExpandableListAdapter mAdapter;

	/**
	 * Last type passed to init; the chart action turns it into the incomeOrSpend extra.
	 */
	int mType;
	
	public BillsByGoodsCategory() {
		mGroupPos = -1;
	}

	// type : 0 收入, 1 支出, 3 借入, 4 借出
	private void init(int type) {
		mType = type;
		// init list data
		if(mKeys!=null){
			// Both collections are emptied before any branch runs, so the borrow and lend branches
			// append to an empty list rather than to the previous type's groups.
			mKeys.clear();
		}
		if(mCreditHashMap!=null){
			mCreditHashMap.clear();
		}
		// Only the spending branch keeps this more-button listener; the other branches set it to
		// null before it is handed to the adapter.
		OnListMoreClickListener listener = mListMoreClickListener;
		if (type == 0) {
			listener = null;
			mGoodsCategories = mDB.getGoodsCategories(0);
			((TextView) mButtonType.findViewById(R.id.text)).setText("收入");
			setTitle("账目清单-收入类别");
			// The category branches replace mKeys with a new list; the adapter receives it through
			// setData further down.
			mKeys = new ArrayList<Entry>();
			String key;
			for (GoodsCategory goodsCategory : mGoodsCategories) {
				key = goodsCategory.name;
				ArrayList<Credit> creditList = mDB.getCreditsByGoodsCategory(key);
				// Categories with no credits get no group, so positions count only non-empty
				// categories. For example, with A (2 credits), B (0) and C (1), group 0 is A and
				// group 1 is C.
				if (creditList.size() > 0) {
					Entry entry = new Entry();
					entry.key = key;
					entry.display = key;
					mKeys.add(entry);
					mCreditHashMap.put(entry, creditList);
				}
			}
		} else if (type == 1) {
			mGoodsCategories = mDB.getGoodsCategories(1);
			((TextView) mButtonType.findViewById(R.id.text)).setText("支出");
			setTitle("账目清单-支出类别");
			mKeys = new ArrayList<Entry>();
			String key;
			for (GoodsCategory goodsCategory : mGoodsCategories) {
				key = goodsCategory.name;
				ArrayList<Credit> creditList = mDB.getCreditsByGoodsCategory(key);
				if (creditList.size() > 0) {
					Entry entry = new Entry();
					entry.key = key;
					entry.display = key;
					mKeys.add(entry);
					mCreditHashMap.put(entry, creditList);
				}
			}
		} else if (type == 3) { // 借入
			((TextView) mButtonType.findViewById(R.id.text)).setText("借入");
			setTitle("账目清单-借入");
			listener = null;
			// Each borrow/return row names a contact and points to a credit through credit_id;
			// rows of the matching type are grouped by contact, in the order each contact first
			// appears.
			ArrayList<BorrowReturn> borrowReturns = mDB.query(BorrowReturn.class);
			for (BorrowReturn br : borrowReturns) {
				if (br.type == 3) {
					// findEntry looks for a group already created for this contact, so repeated
					// rows for one contact go into a single group.
					Entry found = MyExpandableListAdapter.findEntry(br.contact, mCreditHashMap);
					if (found != null) {
						// credit_id is narrowed to int for the query.
						Credit credit = (Credit) mDB.query(Credit.class, (int)br.credit_id);
						mCreditHashMap.get(found).add(credit);
					} else {
						Entry entry = new Entry();
						entry.key = br.contact;
						entry.display = br.contact;
						mKeys.add(entry);

						Credit credit = (Credit) mDB.query(Credit.class, (int)br.credit_id);
						ArrayList<Credit> creditArrayList = mCreditHashMap.get(br.contact);
						if (creditArrayList == null) {
							creditArrayList = new ArrayList<Credit>();
							mCreditHashMap.put(entry, creditArrayList);
						}
						creditArrayList.add(credit);
					}
				}
			}
			// Both collections were cleared at the start, so on an empty table this leaves them
			// empty, as they already are.
			if(borrowReturns.size() == 0){
				mKeys.clear();
				mCreditHashMap.clear();
			}
		} else if (type == 4) { // 借出
			((TextView) mButtonType.findViewById(R.id.text)).setText("借出");
			setTitle("账目清单-借出");
			listener = null;
			ArrayList<BorrowReturn> borrowReturns = mDB.query(BorrowReturn.class);
			for (BorrowReturn br : borrowReturns) {
				if (br.type == 4) {
					Entry found = MyExpandableListAdapter.findEntry(br.contact, mCreditHashMap);
					if (found != null) {
						Credit credit = (Credit) mDB.query(Credit.class, (int)br.credit_id);
						mCreditHashMap.get(found).add(credit);
					} else {
						Entry entry = new Entry();
						entry.key = br.contact;
						entry.display = br.contact;
						mKeys.add(entry);

						Credit credit = (Credit) mDB.query(Credit.class, (int)br.credit_id);
						ArrayList<Credit> creditArrayList = mCreditHashMap.get(br.contact);
						if (creditArrayList == null) {
							creditArrayList = new ArrayList<Credit>();
							mCreditHashMap.put(entry, creditArrayList);
						}
						creditArrayList.add(credit);
					}
				}
			}
			if(borrowReturns.size() == 0){
				mKeys.clear();
				mCreditHashMap.clear();
			}
		}

		// The adapter always gets the current collections here, which matters because the category
		// branches create a new mKeys list.
		mAdapter.setData(mKeys, mCreditHashMap);
		// Adapter type 3 is set for all four bill types.
		mAdapter.setType(3);
		mAdapter.setOnListMoreOnClickListener(listener);
		mListView.setAdapter(mAdapter);
		mListView.setGroupIndicator(getResources().getDrawable(R.drawable.expand_list_group_indicator));
		// The no-bills text is hidden when at least one group exists and shown otherwise.
		if(mKeys.size() > 0){
			findViewById(R.id.textViewNoBills).setVisibility(View.GONE);
		} else {
			findViewById(R.id.textViewNoBills).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billsbygoodscategory);
		setSubTitle(getString(R.string.moreBillsHint));

		mButtonType = (FrameLayout) findViewById(R.id.menu);
		mButtonType.setOnClickListener(this);

		mDB = DB.getInstance(this);

		// init data adapter
		mAdapter = new MyExpandableListAdapter(this, mKeys, mCreditHashMap);
		mListView = (ExpandableListView) findViewById(R.id.list);
		mListView.setOnChildClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// init(1) must run after the adapter and list view exist, since it calls setData and
		// setAdapter on them. The adapter above was built while mKeys was still null, so the
		// spending groups shown first come from this call.
		init(1); // by default
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SHOW_DATA is the request code used by onChildClick, which also stored the group and
		// child positions that come back here.
		if (requestCode == BillsDetailActivity.SHOW_DATA && data != null) {
			int credit_id = data.getIntExtra("id", -1);
			if (credit_id != -1) {
				int groupPos = data.getIntExtra("groupPosition", -1);
				int childPos = data.getIntExtra("childPosition", -1);
				// The stored positions are only correct if the groups have not been rebuilt since
				// the detail screen opened.
				Entry entry = mKeys.get(groupPos);
				DB db = DB.getInstance(this);
				// The credit is read again by id; a null result means it no longer exists.
				Credit credit = (Credit) db.query(Credit.class, credit_id);
				if(credit != null){
					// An edited credit replaces the old one at the same child position.
					mCreditHashMap.get(entry).set(childPos, credit);
					mAdapter.notifyDataSetChanged();
				} else {
					// A deleted credit is removed from its group.
					mCreditHashMap.get(entry).remove(childPos);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// show more
	OnListMoreClickListener mListMoreClickListener = new OnListMoreClickListener() {

		@Override
		public void onClick(View v, int pos) {
			// Stored for the menu handler, which runs later and has no other way to know which
			// group was chosen.
			mGroupPos = pos; // group pos

			if (mItemPopupMenu == null) {
				// The popup is built once and reused. Three items are removed, and the spending
				// chart item is retitled so it serves as the chart entry.
				mItemPopupMenu = new PopupMenu(BillsByGoodsCategory.this, R.menu.more_bills_actions);
				mItemPopupMenu.removeItem(R.id.menuAddSpend);
				mItemPopupMenu.removeItem(R.id.menuAddIncome);
				mItemPopupMenu.removeItem(R.id.menuIncomeGraphic);
				mItemPopupMenu.setItemTitle(R.id.menuSpendGraphic, "查看饼图");
				mItemPopupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
			}
			// Right-aligns the popup with the clicked view. For example, a 300 px view and a 120
			// px menu give an x offset of 180.
			int offetX = v.getWidth() - mItemPopupMenu.getWidth();
			mItemPopupMenu.show(v,offetX, 0);
		}
	};

	OnMenuItemClickListener mOnMenuItemClickListener = new OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.menuDelete) {
				// This entry supplies only the dialog text; the confirm handler reads mKeys at
				// mGroupPos again when the user answers.
				final Entry entry = mKeys.get(mGroupPos);
				AlertDialog.Builder builder = new AlertDialog.Builder(BillsByGoodsCategory.this);
				builder.setTitle("温馨提示");
				builder.setMessage("是否删除" + entry.display + "的记录？");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Entry entry = mKeys.get(mGroupPos);
						ArrayList<Credit> list = mCreditHashMap.get(entry);
						if (list != null) {
							DB db = DB.getInstance(BillsByGoodsCategory.this);
							for (Credit credit : list) {
								// Every credit in the group is deleted from the database before
								// the group leaves the map and the key list.
								db.removeCredit(credit._id);
							}
						}
						mCreditHashMap.remove(entry);
						// mGroupPos is an int, so this removes by index, not by object.
						mKeys.remove(mGroupPos);
						mAdapter.notifyDataSetChanged();

					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
				// Returning here means the feedback call below is skipped for delete.
				return true;
			}else if(item.getItemId() == R.id.menuIncomeGraphic || item.getItemId() == R.id.menuSpendGraphic){
				// Stays -1 when mType is 3 or 4.
				int incomeOrSpend = -1;
				if(mType == 0){
					incomeOrSpend = 0;
				}else if(mType == 1){
					incomeOrSpend = 1;
				}
				Intent intent = new Intent(BillsByGoodsCategory.this, GoodsCategoryStatistisActivity.class);
				String category = mKeys.get(mGroupPos).key;
				// Type 2 is passed as a fixed value along with the group's key as the category.
				intent.putExtra("type", 2);
				intent.putExtra("category", category);
				intent.putExtra("incomeOrSpend", incomeOrSpend);
				startActivity(intent);
			}
			// Runs for every item except delete, including the chart items.
			Feedback.feedbackOnMenuClick(BillsByGoodsCategory.this, "类别清单——" + item.getTitle());
			return false;
		}
	};

	// for list item long click
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long clicks are not consumed.
		return false;
	}

	// for list item click
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Intent intent = new Intent(this, BillsDetailActivity.class);
		Entry entry = mKeys.get(groupPosition);
		// Positions from the list map to a credit through mKeys and then mCreditHashMap.
		Credit credit = mCreditHashMap.get(entry).get(childPosition);
		intent.putExtra("id", credit._id);
		intent.putExtra("ac_type", credit.ac_type);
		intent.putExtra("type", credit.type);
		intent.putExtra("price", credit.price);
		intent.putExtra("goods", credit.goods);
		intent.putExtra("category", credit.category);
		intent.putExtra("date", credit.date);
		// The extra key is spelled "addres" as written; the detail screen must read the same key.
		intent.putExtra("addres", credit.address);
		intent.putExtra("memo", credit.memo);
		// remember view position
		intent.putExtra("groupPosition", groupPosition);
		intent.putExtra("childPosition", childPosition);
		// Started for a result so that edits or deletions made on the detail screen reach this
		// list.
		startActivityForResult(intent, BillsDetailActivity.SHOW_DATA);
		return false;
	}

	// menu click
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu:
			// The type popup and its listener are created on the first click only.
			if (mPopupMenu == null) {
				mPopupMenu = new PopupMenu(BillsByGoodsCategory.this, R.menu.menu_credit_type);
				mPopupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == R.id.menuCreditIncome) {
							init(0);
							((TextView) mButtonType.findViewById(R.id.text)).setText("收入");
						} else if (item.getItemId() == R.id.menuCreditSpend) {
							init(1);
							((TextView) mButtonType.findViewById(R.id.text)).setText("支出");
						} else if (item.getItemId() == R.id.menuCreditBorrow) {
							// init already sets the button label; for borrowing and lending it is
							// then replaced with text from string resources.
							init(3);
							TextView textView = (TextView) mButtonType.findViewById(R.id.text);
							textView.setText(getString(R.string.borrowString));
						} else if (item.getItemId() == R.id.menuCreditReturn) {
							init(4);
							TextView textView = (TextView) mButtonType.findViewById(R.id.text);
							textView.setText(getString(R.string.returnString));
						}
						return false;
					}
				});
				// The first show anchors the popup to the type button with a vertical offset of
				// -5; later clicks call show() with no arguments.
				mPopupMenu.show(mButtonType, 0, -5);
			} else {
				mPopupMenu.show();
			}
			break;
		default:
			break;
		}
	}
}
