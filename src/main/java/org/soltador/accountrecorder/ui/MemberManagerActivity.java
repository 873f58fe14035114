/*
 * Lists every stored member in a grid backed by a database cursor and lets the user add, edit,
 * delete or pick one. A tap either returns the member's name to the caller when the screen was
 * launched with the select type extra, or opens AddMemberActivity prefilled for editing. A long
 * press offers deletion, and the add button opens AddMemberActivity for a new member. After a
 * child activity with request code 1 returns, and after a delete, the grid gets a fresh adapter
 * over a new cursor. The empty-list hint is shown whenever the adapter has no rows.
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
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.provider.DB;

public class MemberManagerActivity extends BaseActivity {
	
	
	/**
	 * Values for the "type" intent extra. A missing extra counts as TYPE_SHOW, so only callers
	 * that pass TYPE_SELECT get a result back.
	 */
	public static int TYPE_SHOW = 0;
	public static int TYPE_SELECT = 1;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.member_manager_layout);
		
		setTitle("成员管理");
		setSubTitle("长按可删除");

		
		GridView gridView = (GridView) findViewById(R.id.grid);

		DB db = DB.getInstance(this);
		
		Cursor cursor = db.getQueryCursor(Member.class);
		// The adapter takes over this cursor, and later refreshes close it through
		// changeCursor(null).
		final MembersAdapter adapter = new MembersAdapter(this, cursor);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// getItemAtPosition goes to MembersAdapter.getItem, which builds a new Member from
				// the cursor row at that position.
				Member member = (Member)arg0.getItemAtPosition(position);
				int type = getIntent().getIntExtra("type", TYPE_SHOW);
				// 如果是选择模式才直接设置数据返回
				if ( type == TYPE_SELECT ) {
					// Select mode hands back only the name, under the "name" extra, with
					// RESULT_OK, and then closes the screen.
					Intent data = new Intent();
					data.putExtra("name", member.name);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// Edit mode sends the row id plus every field so the editor can start
					// prefilled. Request code 1 makes onActivityResult rebuild the grid on return.
					Intent intent = new Intent(MemberManagerActivity.this, AddMemberActivity.class);
					intent.putExtra("modify", true);
					intent.putExtra("_id", member._id);
					intent.putExtra("name", member.name);	
					intent.putExtra("phone", member.phone);
					intent.putExtra("qq", member.qq);
					intent.putExtra("wx", member.wx);
					intent.putExtra("memo", member.memo);
					startActivityForResult(intent, 1);
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				String[] items = new String[]{"删除"};
				final int index = arg2;
				new AlertDialog.Builder(MemberManagerActivity.this).setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ( which == 0) {
							// The dialog callback runs after the long-press handler has returned,
							// so the grid is looked up again here.
							GridView gridView = (GridView) findViewById(R.id.grid);
							Member member = (Member)gridView.getItemAtPosition(index);
							DB db = DB.getInstance(MemberManagerActivity.this);
							// The row is removed by its _id. The position captured at long-press
							// time is used only to read that row before the cursor is replaced.
							db.delete(Member.class, member._id);
							
							// 删除后重新查询并刷新列表
							Cursor cursor = db.query(Member.class.getSimpleName(), null, null, null, null, null, null);
							MembersAdapter adapter = new MembersAdapter(MemberManagerActivity.this, cursor);
							((CursorAdapter) gridView.getAdapter()).changeCursor(null);
							gridView.setAdapter(adapter);
							// The empty hint is updated straight from the new adapter's count, for
							// example hidden at 3 rows and shown at 0.
							findViewById(R.id.noMembers).setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
						}
					}
				}).setTitle("选择一个操作").create().show();
				// Returning true reports the long press to the AdapterView as handled.
				return true;
			}
		});
		

		Button btnAddMember = (Button)findViewById(R.id.btnAdd);
		btnAddMember.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MemberManagerActivity.this, AddMemberActivity.class);
				// The justForAdd flag marks a new member. Request code 1 sends the return through
				// the same refresh path as edits.
				intent.putExtra("justForAdd", true);
				startActivityForResult(intent, 1);
			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GridView gridView = (GridView) findViewById(R.id.grid);
		View noMembers = findViewById(R.id.noMembers);
		// The empty hint shows when there is no adapter or the adapter has zero rows.
		if ( gridView.getAdapter() != null && gridView.getAdapter().getCount() > 0 )
			noMembers.setVisibility(View.GONE);
		else
			noMembers.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for request 1 triggers a requery whatever the result code, so the grid is
		// rebuilt even when the child returns without saving.
		if ( requestCode == 1 ) {
			GridView gridView = (GridView) findViewById(R.id.grid);
			DB db = DB.getInstance(this);
			Cursor cursor = db.getQueryCursor(Member.class);
			MembersAdapter adapter = new MembersAdapter(this, cursor);
			((CursorAdapter) gridView.getAdapter()).changeCursor(null);
			gridView.setAdapter(adapter);
		}
	}

	/**
	 * Renders each member row as a card with name, contact details and an SMS button, and turns
	 * cursor rows into Member objects for the click handlers.
	 */
	class MembersAdapter extends CursorAdapter implements View.OnClickListener {

		public MembersAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int index = cursor.getColumnIndex("name");
			String name = cursor.getString(index);
			
			String qq =  cursor.getString(cursor.getColumnIndex("qq"));
			String wx =  cursor.getString(cursor.getColumnIndex("wx"));
			String phone =  cursor.getString(cursor.getColumnIndex("phone"));
			String memo =  cursor.getString(cursor.getColumnIndex("memo"));
			
			TextView text = (TextView) view.findViewById(R.id.title);
			text.setText(name);
			
			TextView content = (TextView) view.findViewById(R.id.content);
			// Java concatenates a null column as the text "null", so a member with no phone shows
			// the label followed by null.
			String strPhone = "电话:" + phone;
			String strQQ = "QQ:" + qq;
			String strWX = "微信:" + wx;
			String strMemo = "备注:" + memo;
			content.setText(strPhone + "\n" + strQQ + "\n" + strWX + "\n" + strMemo);
			
			View btnSendSmsView = view.findViewById(R.id.btnSendSms);
			// onClick only receives the button view, so the phone is stored on it. Views are
			// recycled, so the tag is refreshed on every bind.
			btnSendSmsView.setTag(phone);
			
			View btnSendSms = view.findViewById(R.id.btnSendSms);
			// An empty or null phone hides the button.
			if ( TextUtils.isEmpty(phone) ) {
				btnSendSms.setVisibility(View.GONE);
			} else {
				btnSendSms.setVisibility(View.VISIBLE);
			}
			
		}
		
		@Override
		public Object getItem(int position) {
			Member member = new Member();
			Cursor cursor = getCursor();
			// This moves the adapter's shared cursor to the row and copies all six columns, so
			// position must be below getCount().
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
			View v = LayoutInflater.from(context).inflate(R.layout.member_manager_item_layout, null);
			View btnSendSmsView = v.findViewById(R.id.btnSendSms);
			// The adapter registers itself once per inflated view, and bindView only swaps the
			// tag.
			btnSendSmsView.setOnClickListener(this);
			return v;
		}

		@Override
		public void onClick(View v) {
			switch ( v.getId() ) {
				case R.id.btnSendSms: {
					String phone = (String) v.getTag();
					if ( !TextUtils.isEmpty(phone)) {
						// An smsto URI carrying the number opens the platform SMS composer. The
						// "address" extra repeats the number.
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
						smsIntent.putExtra("address", phone);
						startActivity(smsIntent);
					}
				}
				break;
				default:
			}
			
		}
		
	}
}
