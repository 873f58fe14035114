/*
 * Shows one saved bill entry, read from the launching intent's extras, and lets the user delete,
 * edit or share it, or, for loan entries, set a return date and a reminder. init fills the views
 * once from the extras and the database, choosing which rows are visible and the price sign by the
 * numeric type. onActivityResult reloads the same views from the database when the edit screen
 * returns on request code 8. onClick routes every button and row tap; the reminder paths share
 * mBorrowReturnItem and mRemindDateTimeStamp with addEvent, updateRemind and removeEvent, which
 * write the event row and then schedule or cancel its wake-up through Utility. Delete and back
 * both hand the id and list positions to the caller as the activity result.
 */
package org.soltador.accountrecorder.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;

public class BillsDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result code sent back when the user leaves with the back key rather than by deleting; it is
     * a static non-final field, so it is shared by every instance.
     */
    static public int SHOW_DATA = 0;
    /**
     * Database id of the shown credit row, or -1 when the intent carries neither an int nor a
     * String "id".
     */
    int mId;
    /**
     * Entry type that drives the layout, sign and colour, the edit screen and the share text: 0
     * income, 1 spending, 2 group, and 3 or 4 for loan entries tied to a BorrowReturn row.
     */
    int mType;
    /**
     * Positions of the row in the caller's list, passed back unchanged on delete and on back so
     * the caller can locate that row; -1 when absent.
     */
    int mGroupPosition;
    int mChildPosition;

    /**
     * Loan record for this credit; it stays null unless the type is 3 or 4 and a matching row
     * exists, and the delete, reminder and return-date paths depend on it.
     */
    BorrowReturn mBorrowReturnItem;

    /**
     * Reminder choices, in order: on the repayment day, three days before, and no reminder. Index
     * 0, 1 and 2 map to stored wakeuptime 2, 1 and 0 respectively.
     */
    String []mWakeupTimeItems = new String[] {"还款当天提醒", "还款前三天提醒", "无需提醒"};
    /**
     * Last second of the chosen return day in milliseconds; updateRemind uses it as the event end
     * time, so it must be set first by opening the remind panel or picking a date.
     */
    long mRemindDateTimeStamp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up every view by id.
		mBorrowReturnItem = null;
		setContentView(R.layout.billsdetail);
		TextView textViewTitle= (TextView)findViewById(R.id.textViewTitle);
        textViewTitle.setText("帐目详情");
        init();
	}

    /**
     * Reads the extras, loads the account, members or loan row the type needs, and wires the click
     * listeners; views hidden here stay hidden, because onActivityResult only rewrites their text.
     */
    void init() {
    	Intent intent = getIntent();
    	// An int extra is read first; a String extra of the same key overrides it and must hold a
    	// decimal integer, or parseInt throws.
    	mId = intent.getIntExtra("id", -1);
        // The message-center link (JumpParser) sends id, type and price as Strings, and "address".
        if (intent.getStringExtra("id") != null) mId = Integer.parseInt(intent.getStringExtra("id"));
    	// getDoubleExtra returns the default 0 when the extra is missing or is not a double, so a
    	// zero result falls back to parsing a String extra. A null or malformed string throws
    	// inside the try, and the price stays 0.
    	double price = intent.getDoubleExtra("price", 0);
        if (price == 0) {
            String stringCost = intent.getStringExtra("price");
            try {
                price = Double.parseDouble(stringCost);
            } catch (Exception e) {
            }
        }
    	mType = intent.getIntExtra("type", 1);
        if (intent.getStringExtra("type") != null) mType = Integer.parseInt(intent.getStringExtra("type"));
    	String goods = intent.getStringExtra("goods");
    	String category = intent.getStringExtra("category");
    	String date = intent.getStringExtra("date");
    	// The misspelled key "addres" is tried first; "address" is used only when that yields
    	// null.
    	String address = intent.getStringExtra("addres");
        if (address == null) address = intent.getStringExtra("address");
        String memo = intent.getStringExtra("memo");
        // ac_type, default 1, is used directly as the Account row id; a null account leaves the
        // account view unchanged.
        int ac_type = intent.getIntExtra("ac_type", 1);
        Account account = (Account)DB.getInstance(this).query(Account.class, ac_type);

        mGroupPosition = intent.getIntExtra("groupPosition", -1);
        mChildPosition = intent.getIntExtra("childPosition", -1);

        TextView priceTextView = (TextView)findViewById(R.id.priceTextView);
        // Type 0 shows a green "+" price and hides the goods row and both divider lines; for a
        // price of 12.5 the text becomes "+12.5".
        if (mType == 0) {
            View goodsTextView = findViewById(R.id.secondLineImage);
            goodsTextView.setVisibility(View.GONE);
            priceTextView.setTextColor(getResources().getColor(R.color.green));
            priceTextView.setText("+" + String.valueOf(price));
            
            LinearLayout goodsLayout = (LinearLayout) findViewById(R.id.goodsItemLayout);
            goodsLayout.setVisibility(View.GONE);
            View lineView = findViewById(R.id.firstLineImage);
            lineView.setVisibility(View.GONE);
        } else {
        	// Every other type starts with a red "-" price; the type 3 branch below overrides it
        	// to green "+".
        	priceTextView.setText("-" + String.valueOf(price));
        	priceTextView.setTextColor(getResources().getColor(R.color.red));
        	// Group entries show a tappable members row instead of goods. Its summary names the
        	// first member and the count, so three members give "<first>,... 共3人"; an empty list
        	// leaves the layout's default text.
        	if (mType == 2) {
        		LinearLayout groupMembersLayout = (LinearLayout) findViewById(R.id.groupMembersLayout);
        		groupMembersLayout.setVisibility(View.VISIBLE);
        		groupMembersLayout.setOnClickListener(this);

        		LinearLayout goodsLayout = (LinearLayout) findViewById(R.id.goodsItemLayout);
                goodsLayout.setVisibility(View.GONE);
        		
        		DB db = DB.getInstance(this);
        		ArrayList<GroupCredit> list = db.getMembersByCreditId(mId);
        		if (list.size() > 0) {
	        		TextView tv = (TextView)findViewById(R.id.membersTextView);
	        		tv.setText(String.format("%s,... 共%d人", list.get(0).contact, list.size()));
        		}
        		View horizontalLineImageView = findViewById(R.id.secondLineImage);
                horizontalLineImageView.setVisibility(View.GONE);
        	} else if (mType == 3 || mType == 4) {
                if (mType == 4) {
                    priceTextView.setText("-" + String.valueOf(price));
                    priceTextView.setTextColor(getResources().getColor(R.color.red));
                } else {
                    priceTextView.setText("+" + String.valueOf(price));
                    priceTextView.setTextColor(getResources().getColor(R.color.green));
                }
                View lineView = findViewById(R.id.firstLineImage);
                lineView.setVisibility(View.GONE);

                LinearLayout goodsLayout = (LinearLayout) findViewById(R.id.goodsItemLayout);
                goodsLayout.setVisibility(View.GONE);

                LinearLayout contactLayout = (LinearLayout) findViewById(R.id.contactLayout);
                contactLayout.setVisibility(View.VISIBLE);

                RelativeLayout setRemindLayout = (RelativeLayout) findViewById(R.id.setRemindLayout);
                setRemindLayout.setVisibility(View.VISIBLE);

                Button btnSetRemind = (Button) findViewById(R.id.btnSetRemind);
                btnSetRemind.setOnClickListener(this);

                View returnDateTextView = (View) findViewById(R.id.returnDateLayout);
                returnDateTextView.setOnClickListener(this);
                View remindTimeTextView = (View) findViewById(R.id.remindLayout);
                remindTimeTextView.setOnClickListener(this);

                // Only the contact is filled here; the return date and reminder text are filled
                // when the remind panel is opened or after returning from the edit screen.
                mBorrowReturnItem = DB.getInstance(this).getBorrowReturnItemByCreditId(mId);
                if (mBorrowReturnItem != null) {
                    TextView contactTypeTextView = (TextView) findViewById(R.id.contactTextView);
                    contactTypeTextView.setText(mBorrowReturnItem.contact);
                }
            }
        	else {
        		View horizontalLineImageView = findViewById(R.id.secondLineImage);
                horizontalLineImageView.setVisibility(View.GONE);
        	}
        }

        ImageButton btnModify = (ImageButton)findViewById(R.id.btnModify);
        // Only types 0, 1, 3 and 4 get an edit button, matching the three edit screens chosen in
        // onClick; group entries have none.
        if (mType == 0 || mType == 1 
                || mType == 3 || mType == 4) {
            btnModify.setVisibility(View.VISIBLE);
        } else {
            btnModify.setVisibility(View.GONE);
        }
        btnModify.setOnClickListener(this);
        

        TextView accountTextView = (TextView)findViewById(R.id.textViewAccount);
        // With a known account, the icon is hidden and the name is stretched to full width and
        // centred in its place.
        if (account != null && accountTextView != null) {
        	View v = findViewById(R.id.image);
        	v.setVisibility(View.GONE);
        	
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)accountTextView.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT; 
			accountTextView.setLayoutParams(layoutParams);
			accountTextView.requestLayout();
			accountTextView.setGravity(Gravity.CENTER);
        	accountTextView.setText(account.name);
        }
        

        TextView goodsTextView = (TextView)findViewById(R.id.goodsTextView);
        goodsTextView.setText(goods);

        TextView textViewGoodsCategory = (TextView)findViewById(R.id.textViewGoodsCategory);
        textViewGoodsCategory.setText(category);
        
        TextView dateTimeTextView = (TextView)findViewById(R.id.dateTimeTextView);
        dateTimeTextView.setText(date);

        TextView addressTextView = (TextView) findViewById(R.id.addressTextView);
        addressTextView.setText(address);
        
        TextView  memoTextView = (TextView) findViewById(R.id.memoTextView);
        memoTextView.setText(memo);

        Button button = (Button) findViewById(R.id.btnDelete);
        button.setOnClickListener(this);

        ImageButton buttonShare = (ImageButton) findViewById(R.id.btnShare);
        buttonShare.setOnClickListener(this);
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 8) {
			Credit credit = (Credit)DB.getInstance(this).query(Credit.class, mId);
			if (credit != null) {
				Account account = (Account)DB.getInstance(this).query(Account.class, credit.ac_type);

                TextView accountTextView = (TextView)findViewById(R.id.textViewAccount);
                if (account != null) {
                    accountTextView.setText(account.name);
                }

                TextView priceTextView = (TextView)findViewById(R.id.priceTextView);
                // The price is written without a sign here; the sign and colour are set again
                // below only for loan entries that have a BorrowReturn row.
                priceTextView.setText(String.valueOf(credit.price));

                TextView goodsTextView = (TextView)findViewById(R.id.goodsTextView);
                goodsTextView.setText(credit.goods);

                TextView textViewGoodsCategory = (TextView)findViewById(R.id.textViewGoodsCategory);
                textViewGoodsCategory.setText(credit.category);
                
                TextView dateTimeTextView = (TextView)findViewById(R.id.dateTimeTextView);
                dateTimeTextView.setText(credit.date);

                TextView addressTextView = (TextView) findViewById(R.id.addressTextView);
                addressTextView.setText(credit.address);

                TextView  memoTextView = (TextView) findViewById(R.id.memoTextView);
                memoTextView.setText(credit.memo);

                if (mType == 3 || mType == 4) {
                    mBorrowReturnItem = DB.getInstance(this).getBorrowReturnItemByCreditId(mId);
                    if (mBorrowReturnItem != null) {
                        TextView contactTypeTextView = (TextView) findViewById(R.id.contactTextView);
                        contactTypeTextView.setText(mBorrowReturnItem.contact);

                        // Converts the stored wakeuptime to a menu index (2→0, 1→1, 0→2); any
                        // other value falls through to index 0.
                        int index = 0;
                        if (mBorrowReturnItem.wakeuptime == 2) {
                            index = 0;
                        } else if (mBorrowReturnItem.wakeuptime == 1){
                            index = 1;
                        } else if (mBorrowReturnItem.wakeuptime == 0){
                            index = 2;
                        }

                        TextView returnDateTextView = (TextView) findViewById(R.id.returnDateTextView);
                        // return_date is epoch milliseconds, shown zero-padded as year-month-day
                        // in the default time zone.
                        Date d = new Date(mBorrowReturnItem.return_date);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        String tmp = df.format(d);
                        returnDateTextView.setText(tmp);

                        TextView remindTimeTextView = (TextView) findViewById(R.id.remindTimeTextView);
                        remindTimeTextView.setText(mWakeupTimeItems[index]);

                        // The sign follows the reloaded credit.type rather than mType, so 4 shows
                        // red "-" and any other loan type green "+".
                        if (credit.type == 4) {
                            priceTextView.setText("-" + String.valueOf(credit.price));
                            priceTextView.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            priceTextView.setText("+" + String.valueOf(credit.price));
                            priceTextView.setTextColor(getResources().getColor(R.color.green));
                        }
                    }
                }

			}
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Deletion is confirmed in a dialog first; cancelling does nothing.
            case R.id.btnDelete:
                new AlertDialog.Builder(this)  
                .setTitle("提示")
                .setMessage("是否真的要删除这条记录?")  
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent(BillsDetailActivity.this, BillsByDateActivity.class);
                        data.putExtra("id", mId);
                        data.putExtra("groupPosition", mGroupPosition);
                        data.putExtra("childPosition", mChildPosition);
                        // The DELETE_FROM_DETAIL result carries the id and list positions back, so
                        // the caller can find the deleted row. It must be set before finish().
                        setResult(BillsByDateActivity.DELETE_FROM_DETAIL, data);

                        // The credit row is removed first. For loan entries the loan row and its
                        // type-0 events keyed by the loan's _id are removed as well, so no
                        // reminder is left pointing at a missing loan.
                        DB db = DB.getInstance(BillsDetailActivity.this);
                        db.removeCredit(mId);

                        if (mBorrowReturnItem != null) {
                            db.removeBorrowReturnItem(BillsDetailActivity.this, mId);
                            db.removeEventByRefId(0, mBorrowReturnItem._id);
                        }

                        // finish delivers the result set above to the caller.
                        finish();
                    }  
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {  
                      
                    }  
                }).create().show();

                break;
            case R.id.btnModify:
                // intent stays null for any type outside 0, 1, 3 and 4; the button is visible only
                // for those types.
                Intent intent = null;
                if (mType == 0) {
                    intent = new Intent(BillsDetailActivity.this, AddIncomeCreditActivity.class);
                } else if (mType == 1) {
                    intent = new Intent(BillsDetailActivity.this, AddSpendCreditActivity.class);
                } else if (mType == 3 || mType == 4) {
                    intent = new Intent(BillsDetailActivity.this, AddBorrowReturnActivity.class);
                }
                // Opens the edit screen in mode 3 with the current id and type; its return
                // triggers the reload in onActivityResult through request code 8.
                intent.putExtra("mode", 3);
                intent.putExtra("id", mId);
                intent.putExtra("type", mType);
                intent.putExtra("date", getIntent().getStringExtra("date"));
                startActivityForResult(intent, 8);
                break;

            // Toggles the remind panel. Opening it needs a loaded loan row: it fills the return
            // date and reminder text and sets mRemindDateTimeStamp so a later reminder choice has
            // an end time.
            case R.id.btnSetRemind:
                LinearLayout layout = (LinearLayout) findViewById(R.id.remindLayout);
                if (layout.getVisibility() == View.GONE) {
                    if (mBorrowReturnItem == null) {
                        break;
                    }

                    layout.setVisibility(View.VISIBLE);
                    TextView returnDateTextView = (TextView) findViewById(R.id.returnDateTextView);
                    TextView remindTimeTextView = (TextView) findViewById(R.id.remindTimeTextView);
                    long timeStamp = mBorrowReturnItem.return_date;
                    Calendar cd = Calendar.getInstance();
                    cd.setTimeInMillis(timeStamp);
                    int year = cd.get(Calendar.YEAR);
                    // Calendar months are 0-based, so one is added for display; the date is shown
                    // without padding, so month 3 day 5 gives "…-3-5".
                    int month = cd.get(Calendar.MONTH) + 1;
                    int day = cd.get(Calendar.DATE);
                    String date = String.format("%d-%d-%d", year, month, day);
                    returnDateTextView.setText(date);

                    // The Date constructor takes the year minus 1900 and a 0-based month, which is
                    // why both are shifted back; the time 23:59:59 puts the timestamp at the last
                    // second of that day in the default time zone.
                    Date theDate = new Date(year - 1900, month - 1, day, 23, 59, 59);
                    mRemindDateTimeStamp = theDate.getTime();

                    int index = 0;
                    if (mBorrowReturnItem.wakeuptime == 2) {
                        index = 0;
                    } else if (mBorrowReturnItem.wakeuptime == 1){
                        index = 1;
                    } else if (mBorrowReturnItem.wakeuptime == 0){
                        index = 2;
                    }

                    remindTimeTextView.setText(mWakeupTimeItems[index]);
                } else {
                    layout.setVisibility(View.GONE);                    
                }
                break;
            case R.id.btnShare:
                onShare();
                break;
            case R.id.groupMembersLayout:
            	{
                    // Opens the member list for this credit, passing type 1 to that screen.
                    Intent i = new Intent(BillsDetailActivity.this, MembersActivity.class);
                    i.putExtra("credit_id", mId);
                    i.putExtra("type", 1);
                    startActivity(i);
            	}
            	break;
            // Picking a reminder choice updates the existing type-0 event for this loan or creates
            // one, or deletes it for "no reminder", then stores the matching wakeuptime on the
            // loan row.
            case R.id.remindLayout:
                new AlertDialog.Builder(BillsDetailActivity.this)  
                .setTitle("提醒时间")
                .setItems(mWakeupTimeItems, new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {
                        TextView remindTimeTextView = (TextView) findViewById(R.id.remindTimeTextView);
                        int wakeupTime = -1;

                        DB db = DB.getInstance(BillsDetailActivity.this);
                        Event event = db.getEvent(0, mBorrowReturnItem._id);

                        switch (which) {
                        case 0:
                            remindTimeTextView.setText(mWakeupTimeItems[which]);
                            // An existing event is moved rather than duplicated; a new one is
                            // created only when none exists for this loan.
                            if (event != null) {
                                // The lead time is int arithmetic: 24*3600*1000 is 86,400,000 and
                                // four days is 345,600,000, both below the int limit of
                                // 2,147,483,647, so neither overflows before widening to long.
                                updateRemind(mBorrowReturnItem._id, 24* 3600 * 1000);
                            } else {
                                addEvent(mBorrowReturnItem, 24* 3600 * 1000);
                            }
                            wakeupTime = 2;
                            break;
                        case 1:
                            remindTimeTextView.setText(mWakeupTimeItems[which]);
                            if (event != null) {
                                updateRemind(mBorrowReturnItem._id, 4 * 24* 3600 * 1000);
                            } else {
                                addEvent(mBorrowReturnItem, 4 * 24* 3600 * 1000);
                            }
                            wakeupTime = 1;
                            break;
                        case 2:
                            remindTimeTextView.setText(mWakeupTimeItems[which]);
                            if (event != null) {
                                // With no event present, choosing "no reminder" only updates
                                // wakeuptime.
                                removeEvent(event._id);
                            }
                            wakeupTime = 0;
                            break;
                        }

                        // Stores the same 2/1/0 codes that the index mapping elsewhere reads back;
                        // which is always 0 to 2 here, so -1 is never stored.
                        mBorrowReturnItem.wakeuptime = wakeupTime;
                        db.updateBorrowReturnItem(mBorrowReturnItem);

                    }  
                })  
                .create().show();
                break;
            // The picker opens on today's date, not on the stored return date. Choosing a date
            // sets mRemindDateTimeStamp to the end of that day and saves it as the loan's
            // return_date.
            case R.id.returnDateLayout:
                Calendar cd = Calendar.getInstance();
                int year = cd.get(Calendar.YEAR);
                int month = cd.get(Calendar.MONTH);
                int day = cd.get(Calendar.DATE);
                DatePickerDialog dialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {
                        String date = String.format(
                                "%d-%d-%d",
                                year, monthOfYear + 1,
                                dayOfMonth);
                        TextView returnDateTextView = (TextView) findViewById(R.id.returnDateTextView);
                        returnDateTextView.setText(date);

                        // monthOfYear from the picker is already 0-based, so unlike the
                        // remind-panel path it is passed to Date without subtracting one.
                        Date theDate = new Date(year - 1900, monthOfYear, dayOfMonth, 23, 59, 59);
                        mRemindDateTimeStamp = theDate.getTime();

                        DB db = DB.getInstance(BillsDetailActivity.this);
                        mBorrowReturnItem.return_date = mRemindDateTimeStamp;
                        db.updateBorrowReturnItem(mBorrowReturnItem);
                    }

                }, year, month, day);
                dialog.show();
                break;

			default:
				break;
			}
        }

    /**
     * Creates a type-0 event for the loan that ends at return_date and starts interval earlier,
     * with a 12-hour repeat interval, and stores the new row id on the event.
     */
    private void addEvent(BorrowReturn borrowReturnItem , long interval) {
        DB db = DB.getInstance(BillsDetailActivity.this);
        Event event = new Event();
        event.type = 0;
        event.end_time = borrowReturnItem.return_date;
        event.start_time = event.end_time - interval;
        event.ref_id = borrowReturnItem._id;
        event.interval = 12 * 3600 * 1000;
        event._id = (int) db.addEntity(event);   

        long currentTimeStamp = System.currentTimeMillis();
        // If the start has already passed, the loan's events are checked at once. Otherwise a
        // wake-up is scheduled; because start is end minus a positive interval, any time before
        // start is also before end. With a return_date at 23:59:59 and a one-day interval, the
        // start is 23:59:59 on the previous day.
        if (currentTimeStamp >= event.start_time){
            Utility.checkBorrowReturnEvents(BillsDetailActivity.this, borrowReturnItem._id);
        } else if (currentTimeStamp < event.end_time) {
            Utility.startEventWakeUp(BillsDetailActivity.this, event);
        }
    }

    /**
     * The event is read before it is deleted so that its data is still available to cancel the
     * scheduled wake-up; if no row exists, nothing is cancelled.
     */
    private void removeEvent(int eventId) {
        DB db = DB.getInstance(BillsDetailActivity.this);
        Event event = (Event) db.query(Event.class, eventId);
        db.delete(Event.class, eventId);

        if(event != null) {
            Utility.cancelEvent(BillsDetailActivity.this, event);
        }
    }

    /**
     * Moves the loan's existing type-0 event: the end becomes mRemindDateTimeStamp and the start
     * is that end minus the given lead time. It then checks or schedules the event by the same
     * rule as addEvent; without an event it does nothing.
     */
    private void updateRemind(long refId, long remindTimestamp ) {
        DB db = DB.getInstance(BillsDetailActivity.this);
        Event event = db.getEvent(0, refId);
        if (event != null) {
            event.end_time = mRemindDateTimeStamp;
            event.start_time = event.end_time - remindTimestamp;
            
            db.update(Event.class, event._id, event);

            long currentTimeStamp = System.currentTimeMillis();
            if (currentTimeStamp  >= event.start_time) {
                Utility.checkBorrowReturnEvents(this, event.ref_id);
            } else if (currentTimeStamp < event.end_time){
                Utility.startEventWakeUp(this, event);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key press (repeat count 0) sets the SHOW_DATA result with the id and
        // positions. The event still goes to super, which handles back as usual, so the caller
        // receives this result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	Intent intent = new Intent();
        	intent.putExtra("id", mId);
        	intent.putExtra("groupPosition", mGroupPosition);
        	intent.putExtra("childPosition", mChildPosition);
        	setResult(SHOW_DATA, intent);
        	
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Builds a share text by type from the stored credit and sends it with a screenshot through
     * the system chooser; nothing happens if the credit row no longer exists.
     */
    private void onShare() {
    	DB db = DB.getInstance(this);
		Credit credit = (Credit)DB.getInstance(this).query(Credit.class, mId);
		if (credit != null) {
            String strShare = "";
            if (mType == 0) {
                // %.2f always prints two decimals, so a price of 12.5 appears as "12.50"; a type
                // outside 0 to 4 leaves the text empty.
                strShare = String.format("#我的账本#我%s在%s收入了%.2f在%s上", credit.date, credit.address, credit.price, credit.goods);
            } else if (mType == 2) {
                String atString = "";
                ArrayList<GroupCredit> groupCredits = db.getMembersByCreditId(mId);
                for(GroupCredit groupCredit : groupCredits) {
                    // Each member is prefixed with "@" and joined with no separator, for example
                    // "@A@B" for two members.
                    atString += "@" + groupCredit.contact;
                }

                strShare = String.format("#我的账本#我%s在%s跟%s花了%.2f在%s上", credit.date, credit.address, atString, credit.price,credit.category);
            } else if (mType == 3) {
                BorrowReturn item = db.getBorrowReturnItemByCreditId(mId);
                strShare = String.format("#我的账本#我%s跟@%s借了%.2f", credit.date, item != null ? item.contact : "", credit.price);
            } else if (mType == 1) {
                strShare = String.format("#我的账本#我%s在%s花了%.2f在%s上", credit.date, credit.address, credit.price, credit.goods);
            } else if (mType == 4) {
                BorrowReturn item = db.getBorrowReturnItemByCreditId(mId);
                strShare = String.format("#我的账本#我%s在%s还了@%s%.2f", credit.date, credit.address, item != null ? item.contact : "", credit.price);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            // The MIME type is image/png even when no screenshot is attached; the stream extra is
            // added only when saving the screenshot returns a non-empty path.
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_SUBJECT, "分享");
            share.putExtra(Intent.EXTRA_TEXT, strShare);

            String sharePath = Utility.saveShareScreenShot(this);
            if (!TextUtils.isEmpty(sharePath)) {
                Uri screenshot_uri = Uri.fromFile(new File(sharePath));
                share.putExtra(Intent.EXTRA_STREAM, screenshot_uri);
            }

            startActivity(Intent.createChooser(share, getTitle()));
        }
    }
}
