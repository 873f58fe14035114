/*
 * Provides the shared base for the screens that enter or edit a bill or a template. onCreate reads
 * the mode and type extras and sets the title. Each onResume either starts a background location
 * lookup, whose result comes back to mHandler, or copies a cached address into the address field.
 * It also applies a date extra once, to both the date view and mCreditTimeStamp. initAccountList
 * and initLeftPanel look up views, so the content view must already be set when they run. The
 * save-as-template dialog is built once and reused, and its buttons lead to onOkSaveTemplate or
 * onCancelSaveTemplate, which branch on mMode.
 */
package org.soltador.accountrecorder.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.soltador.accountrecorder.PluginHelper;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.CheckBox;
import org.soltador.accountrecorder.widget.ListPopupWindow;
import org.soltador.accountrecorder.widget.SlidingMenu;

public class BaseAddCreditActivity extends BaseActivity implements View.OnClickListener{
	public final static int MODE_MODIFY_TEMPLATE = 0;						//修改一个模板
	public final static int MODE_ADD_CREDIT = 1;								//增加一笔记帐
	public final static int MODE_ADD_TEMPLATE = 2;							//修改一个账目并确定是否要保存为模板
	public final static int MODE_MODIFY_CREDIT = 3;							//从记帐清单打开一个账目记录
	public final static int MODE_WIZARD = 4;
	/**
	 * Replaced in onCreate by the "mode" extra, which falls back to 1, the same as
	 * MODE_ADD_CREDIT.
	 */
	protected int mMode = MODE_ADD_CREDIT;

	protected SlidingMenu mSlidingMenu;												//左拉栏
			
	protected Dialog mAddTemplateDialog;												//保存为模板对话框
	
	Account mAccount;		
	AccountListActivity.AccountListAdapter mAccountListAdapter;

	
	EditText mAddressEditText;
	boolean mIsFromSelect = false;								//地址是手动选择的还是自动定位填写
	
	ListPopupWindow mPopupWindow;
	View mSelectAccountLayout;
	/**
	 * Starts at 1, the same fallback initAccountList uses for the "defaultAccount" preference, and
	 * then follows the account picked in the popup.
	 */
	int mDefaultAccount = 1;

	protected Credit mCredit;
	boolean mIsFromPlugin = false;
	/**
	 * Per the titles in onCreate, 0 is income, 1 is expense and 2 is group expense; the initial 1
	 * is always overwritten in onCreate.
	 */
	protected int mType = 1;

	/**
	 * Milliseconds; 0 means no date has been applied yet, so onResume starts from the current time
	 * instead.
	 */
	protected long mCreditTimeStamp;
	/**
	 * Written only on the background thread started in onResume and read on the main thread, so it
	 * stays false until a lookup has been started by this activity.
	 */
	protected boolean mIsAutoLocat = false;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mMode = getIntent().getIntExtra("mode", 1);
		// With no "type" extra mType becomes -1, none of the branches match, and the title is left
		// unchanged.
		mType = getIntent().getIntExtra("type", -1);
		if( mType == 0 ){				//收入
			setTitle("收入一笔");
		}else if(mType == 1 ){			//支出
			setTitle("支出一笔");
		}else if( mType == 2){			//团体支出
			setTitle("团体支出");
		}
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing before dropping the reference closes the dialog's window together with the
		// activity.
		if( mAddTemplateDialog != null ){
			mAddTemplateDialog.dismiss();
		}
		mAddTemplateDialog = null;
	}

	public void setTitle( CharSequence title ){
		super.setTitle(title);
		// When the current layout has no textViewTitle, only the window title changes.
		TextView titleTextView = (TextView) findViewById(R.id.textViewTitle);
		if( titleTextView != null ){
			titleTextView.setText(title);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final LocationHelper helper = LocationHelper.getInstance(this);
		
		// A preference read and lookup run off the main thread; otherwise the cached address is
		// copied in only when the field was auto-filled and not chosen by hand. Since mIsAutoLocat
		// is still false before any lookup, a cached address is not copied on the first resume.
		if( TextUtils.isEmpty(helper.getAddress()) ){
			new Thread(new Runnable(){

				@Override
				public void run() {
					boolean autoLocate = Utility.getSharedPrefrenceBooleanValue(BaseAddCreditActivity.this, "auto_locate", true);
					mIsAutoLocat = autoLocate;
					if(autoLocate == true )
						helper.getLocation(mHandler);
				}}).start();
		}else{
			if( !mIsFromSelect && mIsAutoLocat ){
				mAddressEditText.setText(helper.getAddress());
			}
		}
		Intent i = getIntent();
		if( i != null ){
			// The date extra is "year-month" or "year-month-day". With only two parts the day
			// becomes 1 and the user is asked to change it. It is applied on the first resume
			// only, so a date picked later is not reset when the screen comes back.
			String dateString = i.getStringExtra("date");
			i.removeExtra("date");
			if( !TextUtils.isEmpty(dateString) ){
				String date[] = dateString.split("-");
				if( date != null ){
					// For parts Y and "05", month parses to 5 and the day stays 1.
					int year = Integer.parseInt(date[0]);
					int month = Integer.parseInt(date[1]);
					int day = 1;
					if( date.length > 2 ){
						day = Integer.parseInt(date[2]);
					}else{
						Toast.makeText(this, "请修改记账日期", Toast.LENGTH_SHORT).show();
					}
					// Reformatting with %d drops leading zeros, so the example above is shown as
					// Y-5-1.
					dateString = String.format("%d-%d-%d", year, month, day);
					TextView txtTextView = (TextView)findViewById(R.id.dateTimeTextView);
					txtTextView.setText(dateString);
					// Calendar months are 0-based, so month 5 is set as 4. Only the date fields
					// are set, so the timestamp keeps its time of day (a bill being edited keeps
					// its own).
					Calendar calendar = Calendar.getInstance();
					if( mCreditTimeStamp != 0 ) calendar.setTimeInMillis(mCreditTimeStamp);
					calendar.set( year, month - 1, day);
					mCreditTimeStamp = calendar.getTimeInMillis();
				}
			}
		}
	}
	
	
	/**
	 * Fills the account popup with every account, most frequently used first. In the add modes it
	 * also preselects the account stored under "defaultAccount", falling back to id 1. If that id
	 * is missing the label is blank and mAccount is null. In the modify modes mAccount and the
	 * label are left untouched.
	 */
	protected void initAccountList(){
		//账户列表
		mSelectAccountLayout = findViewById(R.id.selectAccountLayout);
		mSelectAccountLayout.setOnClickListener(this);
		Cursor c = DB.getInstance(this).query(Account.class.getSimpleName(), 
				null,
				null, 
				null, 
				null, 
				null, 
				"frequency desc");
		mAccountListAdapter = new AccountListActivity.AccountListAdapter(BaseAddCreditActivity.this, c, true, R.layout.account_list_item_select);
		mAccountListAdapter.setIsSelect(true);
		mPopupWindow = new ListPopupWindow(BaseAddCreditActivity.this, true);
		mPopupWindow.setAdapter(mAccountListAdapter);
        
		mPopupWindow.setOnItemClickListener(mOnItemClickListener);
		mTextViewAccount = (TextView)findViewById(R.id.textViewAccount);
        
		if( mMode == MODE_ADD_CREDIT || mMode == MODE_ADD_TEMPLATE ){
			SharedPreferences sharedPreferences = getSharedPreferences("setting", 0);
			int defaultAccount = sharedPreferences.getInt("defaultAccount", 1);
			DB db = DB.getInstance(BaseAddCreditActivity.this);
			mAccount = (Account) db.query(Account.class, defaultAccount );
			if( mAccount != null ){
				mTextViewAccount.setText(mAccount.name);
			}else{
				mTextViewAccount.setText("");
			}
		}
	}
	
	/**
	 * Counts saved bills in the "setting" preferences. The tip shows only while the stored count
	 * is 0, which means only before the first increment. Once the count reaches 5,
	 * need_refresh_plugin_list is set to true, so that branch runs at most once while the flag
	 * stays true.
	 */
	protected void checkAndSaveAddCount(){
		SharedPreferences sharedPreferences = getSharedPreferences("setting", 0 );
		int addCount = sharedPreferences.getInt("addCount", 0);
		if( addCount < 1 ){
			Toast.makeText(this, "记错账可以通过在账目清单中删除或修改该条记录", Toast.LENGTH_LONG).show();
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		addCount ++;
		// commit writes synchronously, so the new count is stored before the plugin check reads
		// the preferences again.
		editor.putInt("addCount", addCount).commit();
		boolean isNeedRefreshPluginList = Utility.getSharedPrefrenceBooleanValue(this, "need_refresh_plugin_list", false );
		if(addCount >= 5 && isNeedRefreshPluginList == false ){
			PluginHelper.getInstance(this);
			ArrayList<String> packageNames = new ArrayList<String>();
			packageNames.add(PluginHelper.BARCODE_PLUGIN);
			Utility.saveToSharedPrefrence(this, "need_refresh_plugin_list", true);
		}
	}
	
	/**
	 * Reuses the dialog once it has been built. It is not cancelable, so only its two buttons
	 * close it. The listener reads the name from the same inflated view that was passed to
	 * setView.
	 */
	protected void showSaveTemplateDialog(){
		if( mAddTemplateDialog != null ){
			mAddTemplateDialog.show();
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.add_template_layout, null);
		builder.setTitle("增加模板");
		builder.setView(view);
		builder.setCancelable(false);
		
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
					if( which == DialogInterface.BUTTON_POSITIVE ){			//确定
						EditText title = (EditText) view.findViewById(R.id.title);
						String templateName = title.getText().toString();
						if( !TextUtils.isEmpty(templateName)){
							// Passes the stored dialog, which onOkSaveTemplate dismisses only
							// after a successful add.
							onOkSaveTemplate(mAddTemplateDialog, templateName);
						}else{
							Toast.makeText(BaseAddCreditActivity.this, "模板名称不能为空！", Toast.LENGTH_SHORT).show();
						}
					}else{
						onCancelSaveTemplate();
					}
				}
		};
		builder.setPositiveButton("确定", dialogListener);
		builder.setNegativeButton("取消", dialogListener);
		mAddTemplateDialog = builder.create();
		mAddTemplateDialog.show();
	}
	
	//用户点击确定增加模板后
	protected void onOkSaveTemplate(Dialog dialog, String templateName){
		DB db = DB.getInstance(BaseAddCreditActivity.this);
		if( mMode == MODE_ADD_TEMPLATE || mMode == MODE_ADD_CREDIT){			//如果是添加账目
			Template template = new Template(mCredit);
			template.name = templateName;
			long r = db.addTemplate(template);
			if(r == -1) {
				Toast.makeText(this, "己存在此模板!请重新输入名称！", Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(new Runnable(){
					public void run() {
						mAddTemplateDialog.show();
					}						
				}, 50 );
			}else{
				Toast.makeText(this, "模板保存成功！", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				checkShare();
			}
		}else if( mMode == MODE_MODIFY_TEMPLATE ){		//如果修改模板时保存的
			Template template = (Template) mCredit;
			// The lookup uses the old name before the rename. So an already stored template is
			// updated in place under the new name, and an unsaved one is added.
			boolean stored = db.hasTemplate(template.name);
			template.name = templateName;
			if( stored ){
				db.updateTemplate(template);
			}else{
				long r = db.addTemplate((Template)mCredit);
				if(r == -1) {
					Toast.makeText(this, "模板保存失败,己存在些模板", Toast.LENGTH_SHORT).show();
				}
			}
		}		
	}
	
	//用户点击取消增加模板
	protected void onCancelSaveTemplate(){
		// In the template modes, cancelling leaves the editor. In the bill modes, it only unticks
		// the save-as-template box and stays on the screen.
		if( mMode == MODE_MODIFY_TEMPLATE || mMode == MODE_ADD_TEMPLATE ){	//直接退出编辑，增加或修改
			finish();
		}else{
			CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxSaveTemplate);
			checkBox.setChecked(false);
		}
	}
	/**
	 * Hook called after a template is added successfully; it does nothing here, and subclasses can
	 * override it.
	 */
	protected void checkShare(){}
	
	protected void initLeftPanel(String hint){
		GridView gridViewCategory = (GridView)findViewById(R.id.categoryGridView);
		GridView gridViewGoods = (GridView)findViewById(R.id.goodsGridView);
		EditText editTextGoods = (EditText)findViewById(R.id.editTextGoods);
		TextView textViewGoodsCategory = (TextView)findViewById(R.id.textViewGoodsCategory);
		// mSlidingMenu is passed as its current value, so it has to be assigned before this call.
		AddCreditLeftPanel creditLeftPanel = new AddCreditLeftPanel( this,
				mSlidingMenu,
				gridViewCategory, 
				gridViewGoods,
				textViewGoodsCategory, 
				editTextGoods,
				hint);
		creditLeftPanel.init(mType);
	}
	
	TextView mTextViewAccount;
	/**
	 * Choosing an item with no account shows a toast and sets mAccount to null, while
	 * mDefaultAccount keeps the last real id. The popup closes in both cases.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Account account = (Account) mAccountListAdapter.getItem(position);
			if( account != null ){
				mTextViewAccount.setText(account.name);
			}else{
				Toast.makeText(BaseAddCreditActivity.this, "切换账户失败", Toast.LENGTH_LONG).show();
			}
			mAccount = account;
			if( mAccount != null ){
				mDefaultAccount = mAccount._id;
			}
			mPopupWindow.dismiss();
		}
		
	};
	
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 7:			//获取地址成功
				boolean autoLocate = Utility.getSharedPrefrenceBooleanValue(BaseAddCreditActivity.this, "auto_locate", true);
				if (autoLocate ){
					// Fills the field only when it is empty, so an address typed or picked
					// meanwhile is kept.
					if( mAddressEditText.getText().length() == 0 ){
						if( msg.obj != null ){
							mAddressEditText.setText(msg.obj.toString());
						}
					}
					LocationHelper helper = LocationHelper.getInstance(BaseAddCreditActivity.this);
					double lat = helper.getLatitude();
					double lng = helper.getLongitude();
					// Coordinates are stored as integers scaled by 1E6, so 39.9 becomes 39900000.
					// A zero or negative latitude or longitude skips the save.
					if (lat > 0 && lng > 0) {
						if(msg.obj != null ){
							DB db = DB.getInstance(BaseAddCreditActivity.this);
							db.addAddress(msg.obj.toString(), (long)(lat * 1E6), (long)(lng * 1E6));
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.selectAccountLayout:
			// Centres the popup under the clicked view with an x offset of view width/2 minus
			// popup width/2. With a 400 px popup and a 200 px view, the offset is -100, so the
			// popup starts 100 px left of the view.
			int offset = mPopupWindow.getWidth()/2;
			mPopupWindow.showAsDropDown( v, 
					-offset + v.getWidth()/2, 0);
			break;
		}
	}
}
