/*
 * Builds the per-contact bill list from two sources: group-bill records, linked to a credit by id,
 * and borrow/return records, linked by an equal timestamp. Credits are grouped under one Entry per
 * contact name, and the groups appear in order of first appearance. mHeads holds that order and
 * mCreditHashMap maps each head to its credits, so a group position resolves to its children.
 * Tapping a child opens the detail screen with the credit's fields.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.provider.DB;

/**
 * 账目清单中的按联系人帐目清单
 */
public class BillsByContactsActivity extends BaseActivity implements ExpandableListView.OnChildClickListener{
	MyExpandableListAdapter mAdapter;
	ArrayList<MyExpandableListAdapter.Entry> mHeads;
	/**
	 * Keyed by the same Entry objects that are in mHeads, so a lookup needs the exact head object.
	 */
	HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>> mCreditHashMap = new HashMap<MyExpandableListAdapter.Entry, ArrayList<Credit>>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billsbymonth);
		setTitle("账目清单-联系人");
		setSubTitle("查看借入借出和群记账账目");
		
		DB db = DB.getInstance(this);
		mHeads = new ArrayList<MyExpandableListAdapter.Entry>();	
		// A group record whose credit no longer exists is skipped and adds no group.
		ArrayList<GroupCredit> groupCredits = (ArrayList<GroupCredit>) db.query(GroupCredit.class);
		for (GroupCredit item : groupCredits) {
			int credit_id = item.credit_id;
			Credit credit = (Credit) db.query(Credit.class, credit_id);
			if( credit != null ){
				String date[] = credit.date.split("-");
				String key = item.contact;
				// The first record for a contact creates its head. For example, contacts A, B, A
				// give heads [A, B], with two credits under A.
				MyExpandableListAdapter.Entry head = MyExpandableListAdapter.findEntry(key, mCreditHashMap);
				if( head == null ){
					ArrayList<Credit> list = new ArrayList<Credit>();
					list.add(credit);
					head = new MyExpandableListAdapter.Entry();
					head.key = key;
					head.display = key;
					head.type = 2;			//联系人分组
					mCreditHashMap.put(head, list );
					mHeads.add(head);
				}else{
					mCreditHashMap.get(head).add(credit);
				}
			}
		}
		ArrayList<BorrowReturn> borrowReturns = (ArrayList<BorrowReturn>) db.query(BorrowReturn.class);
		for(BorrowReturn item : borrowReturns){
			long timestamp = item.timestamp;
			String contact = item.contact;
			// Matching by timestamp can return zero or several credits. A new contact's group gets
			// this list itself, so it can be empty.
			ArrayList<Credit> items = (ArrayList<Credit>) db.query(Credit.class, null, "timestamp=?", new String[]{String.valueOf(timestamp)}, null);
			MyExpandableListAdapter.Entry exitEntry = MyExpandableListAdapter.findEntry(contact, mCreditHashMap);
			if( exitEntry == null ){
				MyExpandableListAdapter.Entry entry = new MyExpandableListAdapter.Entry();
				entry.key = contact;
				entry.display = contact;
				entry.type = 2;			//联系人分组
				mCreditHashMap.put(entry, items);
				mHeads.add(entry);
			}else{
				mCreditHashMap.get(exitEntry).addAll(items);
			}
		}
		mAdapter = new MyExpandableListAdapter(this, mHeads, mCreditHashMap);
		
		ExpandableListView listView = (ExpandableListView)findViewById(R.id.billsListView);
		listView.setAdapter(mAdapter);
		listView.setOnChildClickListener(this);
		listView.setGroupIndicator(getResources().getDrawable(R.drawable.expand_list_group_indicator));
		
		View loadingView = findViewById(R.id.loading);
		// The lists are built synchronously in onCreate, so the loading view is hidden right away.
		loadingView.setVisibility(View.GONE);
		
		showNoBillsHint();
	}

	private void showNoBillsHint() {
		// The hint shows only when neither source produced a contact group.
		if( mHeads.size() > 0 ){
			findViewById(R.id.textViewNoBills).setVisibility(View.GONE);
		}else{
			findViewById(R.id.textViewNoBills).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent intent = new Intent(this, BillsDetailActivity.class);
		// Uses the same group and child positions as the adapter, which was built from mHeads and
		// mCreditHashMap.
		MyExpandableListAdapter.Entry entry = mHeads.get(groupPosition);
		Credit credit = (Credit) mCreditHashMap.get(entry).get(childPosition);
		intent.putExtra("id", credit._id);
		intent.putExtra("ac_type", credit.ac_type);
		intent.putExtra("type", credit.type);			//支出与收入
		intent.putExtra("price", credit.price);
		intent.putExtra("goods", credit.goods);
		intent.putExtra("category", credit.category);
		intent.putExtra("date", credit.date);
		// The extra key is spelled "addres", and the receiving screen must use that spelling.
		intent.putExtra("addres", credit.address);
		intent.putExtra("memo", credit.memo);
		intent.putExtra("groupPosition", groupPosition);
		intent.putExtra("childPosition", childPosition);
		// Opened with request code 5, and the group and child positions are included alongside the
		// credit's fields.
		startActivityForResult(intent, 5);
		return false;
	}
	
}
