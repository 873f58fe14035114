/*
 * Collects a member's name, phone, qq, wx and memo and saves it to DB when the confirm button is
 * pressed. The fields start blank, or are filled from Intent extras when editing. Name and phone
 * can come from a contact chosen in the system picker (request code 9), whose mobile number
 * getContactPhone looks up. After a new member is saved, NumberKeybordActivity asks for a price
 * (request code 1) unless the "justForAdd" extra is set. A positive price ends the screen with
 * result code 10 carrying contact, number and price. mContactName, mPhoneNumber and mPrice carry
 * values between these steps.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.provider.DB;

public class AddMemberActivity extends BaseActivity implements View.OnClickListener{
	
	
	/**
	 * Set by the contact picker or read from the name field at save time, then returned alongside
	 * the price.
	 */
	String mContactName;
	String mPhoneNumber;
	double mPrice;
	/**
	 * -1 marks a new member; in modify mode it holds the "_id" extra and turns the save into an
	 * update.
	 */
	int mId = -1;
	boolean mIsModify = false;
	/**
	 * When true, a newly added member closes the screen at once instead of asking for a price.
	 */
	boolean mJustForAdd = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_member_layout);
		
		mIsModify = getIntent().getBooleanExtra("modify", false);
		mJustForAdd = getIntent().getBooleanExtra("justForAdd", false);
		
		Button btnSelectContact = (Button) findViewById(R.id.btnSelectContact);
		btnSelectContact.setOnClickListener(this);
		LinearLayout priceLayout =(LinearLayout) findViewById(R.id.priceLayout);
		priceLayout.setOnClickListener(this);
		TextView priceTextView = (TextView) findViewById(R.id.priceTextView);
		priceTextView.setOnClickListener(this);
		
		Button btnSure = (Button) findViewById(R.id.btnSure);
		btnSure.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		// In modify mode the caller passes the member's columns as extras, and they fill the edit
		// fields.
		if(mIsModify){
			this.setTitle("修改成员");
			Bundle bundle = getIntent().getExtras();
			mId = bundle.getInt("_id");
			String name = bundle.getString("name");
			String qq = bundle.getString("qq");
			String wx = bundle.getString("wx");
			String phone = bundle.getString("phone");
			String memo = bundle.getString("memo");
			
			EditText nameEditText = (EditText) findViewById(R.id.contactEditText);
			EditText qqEditText = (EditText) findViewById(R.id.qqText);
			EditText wxEditText = (EditText) findViewById(R.id.wxText);
			EditText phoneEditText = (EditText) findViewById(R.id.phoneNumberTextView);
			EditText memoEditText = (EditText) findViewById(R.id.memoText);
			
			nameEditText.setText(name);
			qqEditText.setText(qq);
			wxEditText.setText(wx);
			phoneEditText.setText(phone);
			memoEditText.setText(memo);
			
		}else{
			this.setTitle("增加成员");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no result Intent there is nothing to read, so the screen stays as it is.
		if(data == null){
			return;
		}
		if(requestCode == 9){
			// 拿到手机号码
			Uri uri = data.getData();
			if(uri!= null){
				Cursor c = null;
				try{
					// The picked URI names one contact row, whose _ID getContactPhone needs.
					c = this.getContentResolver().query(uri, null, null, null, null);
					if(c!=null && c.moveToFirst()){
						// Sets mContactName and mPhoneNumber only if the contact has a mobile-type
						// number; otherwise both keep earlier values, which are then shown.
						getContactPhone(c);
						EditText editText = (EditText) findViewById(R.id.contactEditText);
						editText.setText(mContactName);
						EditText editText2 = (EditText) findViewById(R.id.phoneNumberTextView);
						editText2.setText(mPhoneNumber);
						
					}
				}finally{
					// Runs from finally, so the contact cursor is closed even if the lookup
					// throws.
					if(c!=null){
						c.close();
					}
				}
				
			}
			
		}else if(requestCode==1){
			// A missing extra reads as 0, which the check below rejects like any non-positive
			// price.
			double result = data.getDoubleExtra("data", 0);
			mPrice = result;
			// A zero or negative price reopens the keyboard, so this repeats until a positive
			// value comes back or the keyboard returns no data.
			if(mPrice<=0){
				Toast.makeText(this, "价格不能为零", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, NumberKeybordActivity.class);
				startActivityForResult(intent, 1);
			}else{
				TextView textView = (TextView) findViewById(R.id.priceTextView);
				textView.setText(String.valueOf(result));
				
				// setResult hands this Intent to the activity that started this one; its class
				// target plays no part in delivery.
				Intent intent = new Intent(AddMemberActivity.this, MembersActivity.class);
				intent.putExtra("contact", mContactName);
				intent.putExtra("number", mPhoneNumber);
				intent.putExtra("price", mPrice);
				setResult(10, intent);
				finish();
			}
		}
	}
	/**
	 * Takes the contact _ID from the picked row and queries the phone table for that contact's
	 * rows. It stops at the first mobile-type row, copying its display name and number into the
	 * fields. Results travel only through those fields, not the return value.
	 */
	private String  getContactPhone(Cursor cursor) {  
		
        String result = "";  

        int idndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);  
        String contactId = cursor.getString(idndex);  
        Cursor phone = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,   
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);  
        if (phone != null && phone.moveToFirst()) {  
            do { 
            	
            	int phoneColumnIndex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
    			int phoneTypeColumnIndex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
    			int phoneType = phone.getInt(phoneTypeColumnIndex);
    			int nameColumnIndex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                //得到手机号码  
    			String phoneNumberS = phone.getString(phoneColumnIndex); 
                // Example: a contact with a home number and then a mobile number ends with the
                // mobile one; a contact with only a work number leaves both fields unchanged.
                if (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == phoneType) {  
                	mContactName = phone.getString(nameColumnIndex);
                	mPhoneNumber = phoneNumberS;
                    break;  
                }  
            } while (phone.moveToNext());  
            
            if (!phone.isClosed()) {  
            	phone.close();  
            }  
        }  
        // Covers a cursor that was returned but had no rows, where moveToFirst failed and the
        // close inside the block never ran.
        if (phone != null && !phone.isClosed()) {  
        	phone.close();  
        }  
        
        return result;  
    }  
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Tapping either the price row or its text opens the same keyboard.
		case R.id.priceLayout:
		case R.id.priceTextView:{
			Intent intent = new Intent(this, NumberKeybordActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.btnSelectContact:{
			// The chosen contact's URI comes back to onActivityResult under code 9.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);    
			startActivityForResult(intent, 9);
			break;
		}
		
		case R.id.btnCancel:{
			this.finish();
			break;
		}
		case R.id.btnSure:{
			// 验证联系人是否可以获得
			EditText editText = (EditText) findViewById(R.id.contactEditText);
			mContactName = editText.getText().toString();
			if(TextUtils.isEmpty(mContactName)){
				EditText editText1 = (EditText) findViewById(R.id.contactEditText);
				mContactName = editText1.getText().toString();
				if(TextUtils.isEmpty(mContactName)){
					Toast.makeText(this, "姓名为空", Toast.LENGTH_LONG).show();
					break;
				}
			}
			// A number already set by the contact picker is kept; the phone field is read only
			// when none was set.
			if(TextUtils.isEmpty(mPhoneNumber)){
				EditText phoneNumberTextView = (EditText) findViewById(R.id.phoneNumberTextView);
				mPhoneNumber = phoneNumberTextView.getText().toString();
			}
			{
				EditText qqEditText = (EditText) findViewById(R.id.qqText);
				String qq = qqEditText.getText().toString();
				EditText wxEditText = (EditText) findViewById(R.id.wxText);
				String wx = wxEditText.getText().toString();
				EditText memoEditText = (EditText) findViewById(R.id.memoText);
				String memo = memoEditText.getText().toString();
				// Missing qq and wx only brings a hint; the save still goes ahead.
				if(TextUtils.isEmpty(qq) && TextUtils.isEmpty(wx)){
					Toast.makeText(this, "建议填上QQ或者微信号哦", Toast.LENGTH_LONG).show();
				}
				Member member = new Member();
				member.name = mContactName;
				member.qq = qq;
				member.wx = wx;
				member.phone = mPhoneNumber;
				member.memo = memo;
			
				DB db = DB.getInstance(this);
				// An edited member (mId set) is updated in place, even when renamed. A new member
				// whose name exists is not saved: a toast says so and the screen stays open.
				if(mId!=-1){
					db.update(Member.class, mId, member);
					this.finish();
				}else if(db.hasMember(mContactName)){
					Toast.makeText(this, "该成员已存在", Toast.LENGTH_LONG).show();
				}else{
					db.addEntity(member);
					// Without justForAdd the flow continues to the price prompt, and the screen
					// closes from onActivityResult.
					if(!mJustForAdd){
						Intent intent = new Intent(this, NumberKeybordActivity.class);
						startActivityForResult(intent, 1);
					}else{
						this.finish();
					}
				}
				
			}
			break;
		}
		}
	
	}

}
