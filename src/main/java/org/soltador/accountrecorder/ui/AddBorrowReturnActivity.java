/*
 * Records a new borrow or lend entry, or edits an existing one. In add mode (mMode 1) the form is
 * filled with defaults; in modify mode (mMode 3) it is filled from a stored Credit and its
 * BorrowReturn row. The dialogs, date pickers and child activities each write into shared fields:
 * mType, mCreditTimeStamp, mRemindDateTimeStamp and mRemindTime. checkAndSave reads those fields
 * back. It writes the Credit, then the linked BorrowReturn row, then a type-0 Event with its alarm
 * when a reminder is chosen. onCreate has to load mTypeItems before it calls init, because both
 * init branches index that array.
 */
package org.soltador.accountrecorder.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;

/**
 * One onClick handles every form view by switching on its id, after passing the click to the base
 * class.
 */
public class AddBorrowReturnActivity extends  BaseAddCreditActivity implements View.OnClickListener{
	
	TextView mPriceTextView;
	TextView mTextViewCategory;
	EditText mContactEditText;
	TextView mDateTextView;
	EditText mEditTextMemo;
	TextView mReturnDateTextView;
	TextView mWakeupTimeTextView;
	
	/**
	 * Holds the loaded BorrowReturn row in modify mode and stays null in add mode. In modify mode
	 * checkAndSave creates an empty one if it is still null.
	 */
	BorrowReturn mBorrowReturnItem;

	String[] mTypeItems;
	/**
	 * Return date in epoch millis, normally 23:59:59 local time on the chosen day. It becomes the
	 * reminder event's end_time.
	 */
	long mRemindDateTimeStamp = 0;
	/**
	 * Reminder code stored as wakeuptime: 2 means on the day, 1 means days ahead, 0 means no
	 * reminder.
	 */
	int mRemindTime = 0;
	/**
	 * List indexes run opposite to the codes: index 0 maps to code 2, index 1 to code 1 and index
	 * 2 to code 0.
	 */
	String[] mWakeupTimeItems = {
			"还款当天提醒", "还款前三天提醒", "无需提醒"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BaseAddCreditActivity.mType: 3 means borrowed in and 4 means lent out (mTypeItems entries 0 and 1).
		mType = getIntent().getIntExtra("type", 3);
		setContentView(R.layout.add_borrow_return);
		setTitle("借入借出");
		mTypeItems = getResources().getStringArray(R.array.borrow_return);
		
		Button btnNext = (Button)findViewById(R.id.btnNext);
		mPriceTextView = (TextView)findViewById(R.id.priceTextView);
		mTextViewCategory = (TextView)findViewById(R.id.textViewGoodsCategory);
		Button btnSelectType = (Button)findViewById(R.id.btnSelectType);
		mContactEditText = (EditText)findViewById(R.id.contactEditText);
		Button btnSelectContact = (Button)findViewById(R.id.btnSelectContact);
		mDateTextView = (TextView)findViewById(R.id.dateTimeTextView);
		Button btnSelectDate = (Button)findViewById(R.id.btnSelectDate);
		mAddressEditText = (EditText)findViewById(R.id.editTextAddress);
		Button btnLocat = (Button)findViewById(R.id.btnLocat);
		mEditTextMemo = (EditText)findViewById(R.id.editTextMemo);
		mReturnDateTextView = (TextView)findViewById(R.id.returnDateTextView);
		mWakeupTimeTextView = (TextView)findViewById(R.id.remindTimeTextView);
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		Button btnSetRemind = (Button)findViewById(R.id.btnSetRemind);
		
		View returnDateLayout = findViewById(R.id.returnDateLayout);
		View remindTimeLayout = findViewById(R.id.remindLayout);
		
		returnDateLayout.setOnClickListener(this);
		remindTimeLayout.setOnClickListener(this);
		
		mTextViewAccount = (TextView)findViewById(R.id.textViewAccount);
				
		
		btnNext.setOnClickListener(this);
		mPriceTextView.setOnClickListener(this);
		btnSelectType.setOnClickListener(this);
		btnSelectContact.setOnClickListener(this);
		mTextViewCategory.setOnClickListener(this);
		mDateTextView.setOnClickListener(this);
		btnSelectDate.setOnClickListener(this);
		btnLocat.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnSetRemind.setOnClickListener(this);
		
		initAccountList();
		
		init();
		
		checkAd();
	}
	
	/**
	 * Resets every field for a fresh entry, so btnNext can call it again after a save.
	 */
	private void initForAddBorrowReturn() {
		setTitle("借入借出");
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The credit timestamp is the current moment, not midnight, until the user picks a date.
		mCreditTimeStamp = cal.getTimeInMillis();
		// Month is zero-based in Calendar, so it is shifted by one, and nothing is zero-padded.
		// For example, month index 2 and day 5 give "year-3-5".
		String text = String.format("%d-%d-%d", year, month + 1, day);
		TextView textView = (TextView)findViewById(R.id.dateTimeTextView);
		textView.setText(text);
		
		mPriceTextView.setText("0.0");
		mContactEditText.setText("");
		mAddressEditText.setText("");
		mEditTextMemo.setText("");
		
		// The deprecated Date constructor takes the year minus 1900 and a zero-based month. The
		// result is the last second of today in local time.
		Date returnDate = new Date(year - 1900, month, day, 23, 59, 59);
		mRemindDateTimeStamp = returnDate.getTime();
		mRemindTime = 0;
		mWakeupTimeTextView.setText(mWakeupTimeItems[2]);
		
		LocationHelper locationHelper = LocationHelper.getInstance(this);
		// Reuses whatever address LocationHelper last resolved, and blanks the field when it has
		// none.
		if (!TextUtils.isEmpty(locationHelper.getAddress())) {
			mAddressEditText.setText(locationHelper.getAddress());
		} else {
			mAddressEditText.setText("");
		}
		
		mReturnDateTextView.setText(text);
		
		// The preference "defaultAccount" (1 when unset) picks the account row. If no row is
		// found, the account label keeps its layout text.
		mDefaultAccount = Utility.getSharedPrefrenceIntValue(this, "defaultAccount", 1);
		DB db = DB.getInstance(this);
		mAccount = (Account) db.query(Account.class, mDefaultAccount);
		if (mAccount != null) {
			mTextViewAccount.setText(mAccount.name);
		}
	}
	
	/**
	 * Loads the credit whose id arrives in the "id" extra (-1 when absent). If the credit is found
	 * but has no BorrowReturn row, only mCredit, the account and the timestamp are taken over, and
	 * the widgets keep their contents.
	 */
	private void initForModifyBorrowReturn() {
		setTitle("修改借入借出");
		int creditId = getIntent().getIntExtra("id", -1);
		DB db = DB.getInstance(this);
		
		Credit credit = (Credit) db.query(Credit.class, creditId);
		if (credit != null) {
			mCredit = credit;
			mDefaultAccount = mCredit.ac_type;
			mCreditTimeStamp = mCredit.credit_timestamp;
			mBorrowReturnItem = db.getBorrowReturnItemByCreditId(mCredit._id);
			if (mBorrowReturnItem != null) {
				mPriceTextView.setText(String.valueOf(mCredit.price));
				// Types other than 3 or 4 leave mType as it came from the intent.
				if (mCredit.type == 3) {
					mTextViewCategory.setText(mTypeItems[0]);
					mType = 3;
				} else if (mCredit.type == 4) {
					mTextViewCategory.setText(mTypeItems[1]);
					mType = 4;
				}
				mContactEditText.setText(mBorrowReturnItem.contact);
				mDateTextView.setText(mCredit.date);
				mAddressEditText.setText(mCredit.address);
				mEditTextMemo.setText(mCredit.memo);
				
				Date returnDate = new Date(mBorrowReturnItem.return_date);
				mRemindDateTimeStamp = returnDate.getTime();
				mRemindTime = (int)mBorrowReturnItem.wakeuptime;
				// wakeuptime 2/1/0 maps to list entries 0/1/2
				int index = 0;
				if (mBorrowReturnItem.wakeuptime == 2) {
					index = 0;
				} else if (mBorrowReturnItem.wakeuptime == 1) {
					index = 1;
				} else if (mBorrowReturnItem.wakeuptime == 0) {
					index = 2;
				}
				mWakeupTimeTextView.setText(mWakeupTimeItems[index]);
				// Unlike the add path, the return date is shown zero-padded, e.g. "2-5" becomes
				// "02-05".
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				mReturnDateTextView.setText(format.format(returnDate));
			}
		}
	}
	
	/**
	 * The category label is set from mType first. In modify mode initForModifyBorrowReturn may
	 * then replace it with the stored type. Any mMode other than 1 or 3 leaves the rest of the
	 * form untouched.
	 */
	private void init() {
		if (mType == 3) {
			mTextViewCategory.setText(mTypeItems[0]);
		} else if (mType == 4) {
			mTextViewCategory.setText(mTypeItems[1]);
		}
		if (mMode == 1) {
			initForAddBorrowReturn();
		} else if (mMode == 3){
			initForModifyBorrowReturn();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker that returns no intent leaves every field as it was.
		if (data == null) return;
		// Request code 1 is the number keyboard, whose "data" extra is a double written back as
		// text. That keeps the price text parseable in checkAndSave.
		if (requestCode == 1) {
			double price = data.getDoubleExtra("data", 0.0);
			mPriceTextView.setText(String.valueOf(price));
		} else if (resultCode == 6) {
			String address = data.getStringExtra("address");
			mAddressEditText.setText(address);
		} else if (requestCode == 9) {
			if (resultCode == RESULT_OK) {
				String contact = data.getStringExtra("name");
				mContactEditText.setText(contact);
			}
		}
	}
	
	/**
	 * Takes a cursor positioned on a contact row and reads its _ID. It then queries Contacts again
	 * by that id to read DISPLAY_NAME. Returns "" when the second query finds no row.
	 */
	private String getContactDisplayName(Cursor cursor) {
		
		int column = cursor.getColumnIndex(ContactsContract.Contacts._ID); 
		String id = cursor.getString(column);
		Cursor phones = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts._ID + " = ?", new String[] { id }, null);
		String displayName = "";
		if (phones.moveToFirst()) {
			int index = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			displayName = phones.getString(index);
			Log.e("Test", displayName);
			if (!phones.isClosed()) {
				phones.close();
			}
		}
		return displayName;
	}

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Sets the credit timestamp to local midnight of the chosen day; the same zero-based
			// month and year-1900 rules apply.
			Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
			mCreditTimeStamp = date.getTime();
			TextView textView = (TextView)findViewById(R.id.dateTimeTextView);
			String text = String.format("%d-%d-%d", year, monthOfYear + 1, dayOfMonth);
			textView.setText(text);
		}
	};
	
	View.OnClickListener dateSelectListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The picker always opens on today, not on a date chosen earlier.
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			
			DatePickerDialog dialog = new DatePickerDialog(AddBorrowReturnActivity.this, dateSetListener, year, month, day);
			dialog.show();
		}
	};
	
	DialogInterface.OnClickListener typeSelectListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which indexes the same array passed to setItems: 0 becomes type 3 and 1 becomes type
			// 4.
			mTextViewCategory.setText(mTypeItems[which]);
			if (which == 0) {
				mType = 3;
			} else if (which == 1) {
				mType = 4;
			}
		}
	};

	private DatePickerDialog.OnDateSetListener returnDatetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String text = String.format("%d-%d-%d", year, monthOfYear+1, dayOfMonth);
			mReturnDateTextView.setText(text);
			// Uses 23:59:59 so that the reminder window, which startEvent measures back from this
			// moment, ends at the close of the return day.
			Date date = new Date(year - 1900, monthOfYear, dayOfMonth, 23, 59, 59);
			mRemindDateTimeStamp = date.getTime();
		}
	};
	
	DialogInterface.OnClickListener wakeuptimeDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Translates the list index into the stored code. Index 1, for example, stores code 1
			// and shows the middle label.
			switch (which) {
			case 0:
				mRemindTime = 2;
				mWakeupTimeTextView.setText(mWakeupTimeItems[which]);
				break;
			case 1:
				mRemindTime = 1;
				mWakeupTimeTextView.setText(mWakeupTimeItems[which]);
				break;
			case 2:
				mRemindTime = 0;
				mWakeupTimeTextView.setText(mWakeupTimeItems[which]);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnSelectContact:
				Intent intent = new Intent(this, MemberManagerActivity.class);
				intent.putExtra("type", MemberManagerActivity.TYPE_SELECT);
				// Request code 9 matches the contact branch in onActivityResult, and code 1 below
				// matches the price branch.
				startActivityForResult(intent, 9);
				break;
				
				
			case R.id.priceTextView:
				Intent intent1 = new Intent(this,NumberKeybordActivity.class);
				startActivityForResult(intent1, 1);
			
				break;
				
			case R.id.btnNext:
				// Saves, then re-runs init so another entry can be typed. In modify mode init
				// reloads the same credit id.
				if (checkAndSave()) {
					init();
				}
				break;
				
			case R.id.btnSelectType:
				AlertDialog.Builder  builder1 = new AlertDialog.Builder(this)
				.setTitle("选择类型")
				.setItems(mTypeItems, typeSelectListener);
				builder1.create().show();
				break;

			case R.id.btnSave:
				// Counts successful saves in the "addCount" preference. The hint toast shows only
				// on the first two, i.e. while the count is 1 or 2.
				if(checkAndSave()){
					int count=Utility.getSharedPrefrenceIntValue(this, "addCount", 0);
					count=count+1;
					Utility.saveToSharedPrefrence(this, "addCount", count);
					if(count<=2){
						Toast.makeText(this, "借入借出可以在账目清单界面中按菜单项选联系人进行查看！", Toast.LENGTH_LONG).show();
					}
				finish();}
				break;

			case R.id.dateTimeTextView:
			case R.id.btnSelectDate:
				dateSelectListener.onClick(v);
				break;
			case R.id.btnSetRemind:
				// Toggles the reminder section between shown and hidden.
				LinearLayout layout = (LinearLayout)findViewById(R.id.remindLayout);
				if (layout.getVisibility() == View.GONE) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
				break;
			case R.id.returnDateLayout:
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				
				// Like the credit date picker, this one opens on today.
				DatePickerDialog dialog = new DatePickerDialog(this, returnDatetListener, year, month, day);
				dialog.show();
				break;
			case R.id.remindLayout:
				AlertDialog.Builder  builder = new AlertDialog.Builder(this)
				.setTitle("提醒时间")
				.setItems(mWakeupTimeItems, wakeuptimeDialogListener);
				builder.create().show();
				
				break;
			case R.id.btnLocat:
				Intent intentAddrsss = new Intent(this,AddressActivity.class);
				// Request code 6 here, with the address activity returning result code 6, reaches
				// the address branch of onActivityResult.
				startActivityForResult(intentAddrsss, 6);
				break;
				
			default:
					break;
		}
	}
	
	/**
	 * Validates in a fixed order: a category must be set, the price must be non-zero, and a
	 * contact must be named. Each failure shows a toast and returns false before anything is
	 * written. After validation it returns true whatever the DB calls return.
	 */
	private boolean checkAndSave() {
		boolean ret = true;
		String category = mTextViewCategory.getText().toString();
		if (TextUtils.isEmpty(category)) {
			Toast.makeText(this, "类别不能为空", Toast.LENGTH_LONG).show();
			ret = false;
			return ret;
		}
		DB db = DB.getInstance(this);
		
		String priceString = mPriceTextView.getText().toString();
		double price = Double.parseDouble(priceString);
		if (price == 0) {
			Toast.makeText(this, "帐目数值为０", Toast.LENGTH_LONG).show();	
			ret = false;
			return ret;
		}
		
		String contactString = mContactEditText.getText().toString();
		if (TextUtils.isEmpty(contactString)) {
			Toast.makeText(this, "借还人不能为空", Toast.LENGTH_LONG).show();	
			ret = false;
			return ret;
		}
		
		String dateString = mDateTextView.getText().toString();
		String addressString = mAddressEditText.getText().toString();
		String memo = mEditTextMemo.getText().toString();
		
		Credit credit = new Credit();
		// Add mode builds a new Credit stamped with the current time. Modify mode edits the loaded
		// mCredit and keeps its original timestamp.
		if (mMode == 1) {
			credit.price = price;
			credit.date = dateString;
			credit.credit_timestamp = mCreditTimeStamp;
			credit.timestamp = System.currentTimeMillis();
			credit.address = addressString;
			credit.memo = memo;
			credit.ac_type = mDefaultAccount;
			mCredit = credit;
		} else if (mMode == 3){
			mCredit.price = price;
			mCredit.date = dateString;
			mCredit.credit_timestamp = mCreditTimeStamp;
			mCredit.address = addressString;
			mCredit.memo = memo;
			mCredit.ac_type = mDefaultAccount;
		}
		
		mCredit.type = mType;
		// Only type 3 gets the borrow label; every other type gets the lend label.
		if (mType == 3) {
			mCredit.goods = "借入/借款";
			mCredit.category = "借入/借款";
		} else {
			mCredit.goods = "借出/还款";
			mCredit.category = "借出/还款";
		}
		
		if (mMode == 1) {
			long ref_id = db.addCredit(mCredit);
			long id = ref_id;
			// The chosen account becomes the default for the next new entry.
			Utility.saveToSharedPrefrence(this, "defaultAccount", mDefaultAccount);
			// id有效
			if (id != -1) {
				BorrowReturn returnItem = new BorrowReturn();
				returnItem.price = credit.price;
				returnItem.contact = mContactEditText.getText().toString();
				returnItem.type = mType;
				returnItem.wakeuptime = mRemindTime;
				returnItem.return_date = mRemindDateTimeStamp;
				// credit_id links the BorrowReturn row back to the credit just inserted.
				returnItem.credit_id = id;
				returnItem.timestamp = mCredit.timestamp;
				insertEvent(dateString,returnItem);
			}
		} else if (mMode == 3) {
			db.updateCredit(mCredit);
			if (mBorrowReturnItem == null) {
				mBorrowReturnItem = new BorrowReturn();
			}
			mBorrowReturnItem.price = mCredit.price;
			mBorrowReturnItem.contact = mContactEditText.getText().toString();
			mBorrowReturnItem.type = mType;
			mBorrowReturnItem.wakeuptime = mRemindTime;
			mBorrowReturnItem.return_date = mRemindDateTimeStamp;
			mBorrowReturnItem.timestamp = mCredit.timestamp;
			db.updateBorrowReturnItem2(mBorrowReturnItem);
			// The stored type-0 event and its alarm are removed; a new one is started unless no
			// reminder was chosen.
			Event event = db.getEvent(0, mBorrowReturnItem._id);
			if (event != null) {
				db.delete(Event.class, event._id);
				Utility.cancelEvent(this, event);
			}
			if (mBorrowReturnItem.wakeuptime != 0) {
				startEvent(db, mBorrowReturnItem, mBorrowReturnItem._id);
			}
		}
		return ret;
	}
	
	/**
	 * Always inserts the BorrowReturn row. A reminder event is started only when a reminder was
	 * chosen and the insert gave a valid id. The date argument is not read.
	 */
	public void insertEvent(String date,BorrowReturn borrowreturnItem) {
		if (borrowreturnItem.wakeuptime == 0) {
			DB db = DB.getInstance(this);
			long ref_id = db.addBorrowReturn(borrowreturnItem);
			Log.d("insertEvent", "ref_id=" + ref_id);
		} else {
			DB db = DB.getInstance(this);
			long ref_id = db.addBorrowReturn(borrowreturnItem);
			if (ref_id != -1) {
				Log.d("insertEvent", "ref_id=" + ref_id);
				startEvent(db,borrowreturnItem,ref_id);
			}
			
		}
	}
	
	/**
	 * Builds a type-0 event whose window ends at the return date and starts a lead time earlier: 1
	 * day for code 2, 4 days for code 1. For example, a return date at 23:59:59 on day D with code
	 * 1 gives start_time at 23:59:59 on day D-4. The interval is 12 hours (43,200,000 ms). The
	 * products stay below the int limit: 4 days is 345,600,000 ms.
	 */
	private void startEvent(DB db,BorrowReturn borrowreturnItem, long ref_id) {
		Event event = new Event();
		long interval = 12*60*60*1000;
		long thisInterval = 0;
		if (borrowreturnItem.wakeuptime == 2) {
			thisInterval = 24 * 60 * 60 * 1000;
		} else if (borrowreturnItem.wakeuptime == 1) {
			thisInterval = 4 * 24 * 60 * 60 * 1000;
		}
		event.type = 0;
		event.end_time = borrowreturnItem.return_date;
		event.start_time = borrowreturnItem.return_date - thisInterval;
		event.ref_id = ref_id;
		event.interval = interval;
		// The event's id comes from the insert, cast to int, so it can be cancelled later.
		event._id = (int) db.addEntity(event);
		
		long now = System.currentTimeMillis();
		// If the window has already begun, the borrow/return events are checked at once; otherwise
		// a wake-up is scheduled.
		if (now >= event.start_time) {
			borrowreturnItem._id = (int)ref_id;
			Utility.checkBorrowReturnEvents(this, borrowreturnItem._id);
		} else if (now < event.end_time) {
			// now < start_time
			Utility.startEventWakeUp(this, event);
		}
		
	}

}
