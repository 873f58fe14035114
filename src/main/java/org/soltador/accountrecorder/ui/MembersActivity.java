/*
 * Collects the participants of a shared expense, each a GroupCredit with contact, phone and
 * amount, and returns them to the caller as strings. In add mode the list is seeded from the
 * "members" string-list extra and grows from two sources. Tapping a saved member in the grid asks
 * NumberKeybordActivity for an amount (request 1), and the add button gets a contact, number and
 * amount from AddMemberActivity (request 10). A long press deletes an entry. In show mode the list
 * is loaded from the database by credit id and all edit controls are hidden, while the
 * saved-member grid is rebuilt from a new cursor on every resume.
 */
package org.soltador.accountrecorder.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.provider.DB;

public class MembersActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Values for the "type" extra. Any other value, including the -1 default read in onCreate,
	 * behaves as add mode.
	 */
	public static final int ADD_MODE = 0;
	public static final int SHOW_MODE = 1;
	MemberAdapter mAdapter;
	/**
	 * The participant list is shared by MemberAdapter, the result handlers, the delete dialog and
	 * the finish button, and the hint text reports its size.
	 */
	ArrayList<GroupCredit> mMembers = new ArrayList<GroupCredit>();
	
	/**
	 * Set when a saved member is tapped and read back when the amount arrives, so the amount is
	 * paired with the last member tapped.
	 */
	Member mSelectedMember = null;
	
	int mType = ADD_MODE; // 用于控制是添加模式还时显示模式;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.members_layout);
		
		setTitle("人员列表");
		setSubTitle("点击己有成员可以直接增加参与人员");
		
		Button btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);
		
		Button btnFinish = (Button)findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
		
		ListView listView = (ListView) findViewById(R.id.membersListView);
		mAdapter = new MemberAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		mType = getIntent().getIntExtra("type", -1);
		
		if ( mType == SHOW_MODE ) {
			btnAdd.setVisibility(View.GONE);
			btnFinish.setVisibility(View.GONE);
			// Clearing both listeners makes the participant list read-only in show mode.
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
			
			TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
			hintTextView.setVisibility(View.INVISIBLE);
			
			int creditId = getIntent().getIntExtra("credit_id", -1);
			// Without a credit_id extra the list stays empty.
			if ( creditId != -1 ) {
				DB db = DB.getInstance(this);
				mMembers = db.getMembersByCreditId(creditId);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			ArrayList<String> list = getIntent().getStringArrayListExtra("members");
			if ( list != null ) {
				for ( String s : list ) {
					// Each entry must hold at least three comma-separated fields, and the third
					// must parse as a double. For example, "A,123,12.5" becomes contact A, phone
					// 123 and price 12.5.
					String[] parts = s.split(",");
					GroupCredit groupCredit = new GroupCredit();
					groupCredit.contact = parts[0];
					groupCredit.phone = parts[1];
					groupCredit.price = Double.parseDouble(parts[2]);
					mMembers.add(groupCredit);
				}
				TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
				// The hint is set only when the extra was present, and it reports the seeded
				// count.
				hintTextView.setText("己有"+mMembers.size()+"人,长按可删除");
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		DB db = DB.getInstance(this);

		// A new cursor is queried on every resume, so members added in a child activity appear on
		// return.
		Cursor cursor = db.query(Member.class.getSimpleName(), null, null, null, null, null, null);
		final MembersAdapter memberAdapter = new MembersAdapter(this, cursor);
		GridView membersList  = (GridView) findViewById(R.id.membersList);
		android.widget.ListAdapter oldAdapter = membersList.getAdapter();
		membersList.setAdapter(memberAdapter);
		// The previous cursor is closed only after the new adapter is installed, so the grid never
		// points at a closed cursor.
		if ( oldAdapter instanceof MembersAdapter && ((MembersAdapter) oldAdapter).getCursor() != null ) {
			((MembersAdapter) oldAdapter).getCursor().close();
		}
		
		membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The member is remembered for onActivityResult, since the keypad returns only a
				// number and not whom it was for.
				mSelectedMember = (Member)arg0.getAdapter().getItem(arg2);
				
				Intent intent = new Intent(MembersActivity.this, NumberKeybordActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		// The empty hint follows the saved-member cursor's row count, not the participant list.
		if ( cursor.getCount() <= 0 ) {
			TextView emptyView = (TextView)findViewById(R.id.empty_text);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			TextView emptyView = (TextView)findViewById(R.id.empty_text);
			emptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without a data intent adds nothing.
		if ( data != null ) {
			switch ( requestCode ) {
			case 1: {
				double result = data.getDoubleExtra("data", 0);
				// Zero or negative amounts are dropped, including the 0 default when the extra is
				// missing.
				if ( result <= 0 )
					return;
				if ( mSelectedMember != null ) {
					GroupCredit member = new GroupCredit();
					member.contact = mSelectedMember.name;
					member.phone = mSelectedMember.phone;
					member.price = result;
					mMembers.add(member);
					mAdapter.notifyDataSetChanged();

					TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
					hintTextView.setText("己有" + mAdapter.getCount() + "人,长按可删除");
				}
				break;
			}
			case 10: {
				String contact = data.getStringExtra("contact");
				String number = data.getStringExtra("number");
				// This path applies no amount check, so a missing price extra is stored as 0.
				double price = data.getDoubleExtra("price", 0);
				GroupCredit member = new GroupCredit();
				member.contact = contact;
				member.phone = number;
				member.price = price;
				mMembers.add(member);
				mAdapter.notifyDataSetChanged();
				
				TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
				hintTextView.setText("己有"+mAdapter.getCount()+"人,长按可删除");
				
				
				break;
			}
			default:
			
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btnAdd: {
			Intent intent = new Intent(this, AddMemberActivity.class);
			startActivityForResult(intent, 10);
		}
		break;
		case R.id.btnFinish: {
			// Each participant is turned into text with toString and put under the "members" key,
			// the same key onCreate reads. The list is returned with result code 11 rather than
			// RESULT_OK.
			Intent data = new Intent(this, AddSpendCreditActivity.class);
			ArrayList<String> memberStrings = new ArrayList<String>();
			for ( GroupCredit mem : mMembers ) {
				memberStrings.add(mem.toString());
			}
			data.putStringArrayListExtra("members", memberStrings);
			setResult(11, data);
			finish();
		}
		break;
		case R.id.btnSendSms: {
			// The tag is the GroupCredit bound to this row by MemberAdapter.getView.
			GroupCredit member = (GroupCredit) v.getTag();
			if ( member != null && !TextUtils.isEmpty(member.phone)) {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", member.phone, null));
				smsIntent.putExtra("address", member.phone);
				startActivity(smsIntent);
			}
		}
		break;
		case R.id.btnCall: {
			GroupCredit memberCredit = (GroupCredit) v.getTag();
			if ( memberCredit != null && !TextUtils.isEmpty(memberCredit.phone)) {
				// ACTION_CALL asks the platform to place the call directly to the tel: URI.
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + memberCredit.phone));
				startActivity(callIntent);
			}
		}
		break;
		default:
		
		}
		
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			final int arg2, long arg3) {
		
		String[] items = new String[]{"删除"};
		final int index = arg2;
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( which == 0) {
					// The index was captured at long-press time. Removing it shifts every later
					// entry down by one, and the hint text is recomputed here.
					mMembers.remove(index);
					mAdapter.notifyDataSetChanged();

					TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
					hintTextView.setText("己有" + mAdapter.getCount() + "人,长按可删除");
				}
			}
		}).setTitle("选择一个操作").create().show();
		
		// Returning false leaves the long press unconsumed by this listener.
		return false;
	}
	
	
	/**
	 * Shows mMembers in the participant list. Every change to mMembers is followed by
	 * notifyDataSetChanged so the rows match it.
	 */
	class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMembers.size();
		}

		@Override
		public Object getItem(int position) {
			return mMembers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart and positions are used
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both branches bind the same fields. The first inflates a new row view, and the
			// second reuses the recycled one and resets its tags so the buttons act on the current
			// participant.
			if ( convertView == null ) {
				View v = getLayoutInflater().inflate(R.layout.member_list_item_layout, null);
				TextView contactNameTextView = (TextView) v.findViewById(R.id.contactNameTextView);
				TextView phoneNumberTextView = (TextView) v.findViewById(R.id.phoneNumerTextView);
				TextView priceTextView = (TextView) v.findViewById(R.id.priceTextView);
				
				GroupCredit member = mMembers.get(position);
				
				contactNameTextView.setText(member.contact);
				phoneNumberTextView.setText(member.phone);
				// String.valueOf prints the double in Java's default form, so an amount of 5 shows
				// as 5.0.
				priceTextView.setText(String.valueOf(member.price));
				
				ImageButton btnSendSms = (ImageButton) v.findViewById(R.id.btnSendSms);
				btnSendSms.setTag(member);
				btnSendSms.setOnClickListener(MembersActivity.this);
				
				ImageButton btnCall = (ImageButton) v.findViewById(R.id.btnCall);
				btnCall.setTag(member);
				// The call button is hidden on every row, new or recycled.
				btnCall.setVisibility(View.GONE);
				btnCall.setOnClickListener(MembersActivity.this);
				
				convertView = v;
			} else {
				TextView contactNameTextView = (TextView) convertView.findViewById(R.id.contactNameTextView);
				TextView phoneNumberTextView = (TextView) convertView.findViewById(R.id.phoneNumerTextView);
				TextView priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
				
				GroupCredit member = mMembers.get(position);
				
				contactNameTextView.setText(member.contact);
				phoneNumberTextView.setText(member.phone);
				priceTextView.setText(String.valueOf(member.price));
				
				ImageButton btnSendSms = (ImageButton) convertView.findViewById(R.id.btnSendSms);
				btnSendSms.setTag(member);
				btnSendSms.setOnClickListener(MembersActivity.this);
				
				ImageButton btnCall = (ImageButton) convertView.findViewById(R.id.btnCall);
				btnCall.setTag(member);
				btnCall.setVisibility(View.GONE);
				btnCall.setOnClickListener(MembersActivity.this);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Backs the saved-member grid. It binds only the name, and getItem copies the full row into a
	 * Member for the tap handler.
	 */
	class MembersAdapter extends CursorAdapter  {

		public MembersAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int index = cursor.getColumnIndex("name");
			String name = cursor.getString(index);
			
			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(name);
		}
		
		@Override
		public Object getItem(int position) {
			Member member = new Member();
			Cursor cursor = getCursor();
			// The shared cursor is repositioned, so position must be below getCount().
			cursor.moveToPosition(position);
			member._id = cursor.getInt(cursor.getColumnIndex("_id"));
			member.name = cursor.getString(cursor.getColumnIndex("name"));	
			member.qq  = cursor.getString(cursor.getColumnIndex("qq"));
			member.wx  = cursor.getString(cursor.getColumnIndex("wx"));
			member.phone  = cursor.getString(cursor.getColumnIndex("phone"));
			member.memo  = cursor.getString(cursor.getColumnIndex("memo"));
			return member;
		}

		@Override
		public View newView(Context context, Cursor curso, ViewGroup viewGroup) {
			View v = LayoutInflater.from(context).inflate(R.layout.member_item_layout, null);
			return v;
		}
		
	}
}
