/*
 * Lets the user enter or edit an income, spend or group-spend record, or a record template, on a
 * form that sits beside a quick-entry side panel. onCreate builds the sliding menu, sets the title
 * by the intent's "type", wires the click handlers and calls init, which uses mMode to fill the
 * form from intent extras, a stored Credit or a stored Template. Sub-screens return through
 * onActivityResult, matched by request code, to fill the price, goods, category, address, members,
 * template or barcode-plugin data. Saving runs checkAndSave and then checkShare, which finishes
 * the screen, resets it for another entry, or shares the entry. mMode, mType, mCredit,
 * mCreditTimeStamp and mDefaultAccount are used here but not declared here, so they come from
 * BaseAddCreditActivity.
 */
package org.soltador.accountrecorder.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.soltador.accountrecorder.PluginHelper;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Budget;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.WidgetProvider;
import org.soltador.accountrecorder.widget.AddCreditWizard;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.CheckBox;
import org.soltador.accountrecorder.widget.SlidingMenu;
import org.soltador.utils.Feedback;

public class AddSpendCreditActivity extends BaseAddCreditActivity implements
		View.OnClickListener {
	TextView mPriceTextView;
	TextView mDateTextView;
	EditText mGoodsEditText;
	EditText mMemoEditText;
	TextView mGoodsCategroyTextView;
	Button mBtnSelectGoodsCategory;
	Button mBtnSelectGoods;
	ImageView mIcon;
	Button mBtnSave;
	
	/**
	 * Non-null only in mode 4, once the delayed setup in init has run. Several handlers check it
	 * before mirroring field values into the wizard.
	 */
	AddCreditWizard mAddCreditWizard;
	
	/**
	 * Entries returned by MembersActivity for group spend, each "contact,phone,price". The field
	 * is null until the first members result arrives, and initFromBundle clears it when mType is
	 * 2.
	 */
	ArrayList<String> mMemberStrings;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spend form is the right view and the quick-entry panel is the left view. Both are
		// inflated without a parent because SlidingMenu hosts them.
		View rightView = LayoutInflater.from(this).inflate(
				R.layout.add_spend_credit, null);
		View leftView = LayoutInflater.from(this).inflate(
				R.layout.add_credit_left_panel, null);
		SlidingMenu slidingMenu = new SlidingMenu(this);
		slidingMenu.addLeftView(leftView);
		slidingMenu.addRightView(rightView);

		setContentView(slidingMenu);
		// The subtitle tells the user to swipe right to open the quick-entry panel.
		setSubTitle("向右滑可打开快捷记账面板");
		mSlidingMenu = slidingMenu;
		
		
		// Touches the LocationHelper singleton when the screen starts. onDestroy later calls
		// destroyBMapManager on the same singleton from a background thread.
		LocationHelper.getInstance(this);
		
		
		// The title and layout are chosen from the intent's "type" extra, not from mType. A value
		// of 2 shows the members row and hides the goods row. Any other value leaves the title and
		// both rows unchanged.
		int type = getIntent().getIntExtra("type", -1);
		if(type == 0){
			setTitle("收入一笔");
		}else if(type == 1){
			setTitle("支出一笔");
		}else if(type == 2){
			setTitle("团体支出");
			((LinearLayout)findViewById(R.id.membersLinearLayout)).setVisibility(View.VISIBLE);
			Button btnAddMember = (Button)findViewById(R.id.btnAddMember);
			btnAddMember.setOnClickListener(this);
			((LinearLayout)findViewById(R.id.goodsLinearLayout)).setVisibility(View.GONE);
		}

		// The barcode icon row starts hidden. onResume shows it only when the barcode plugin is
		// found.
		findViewById(R.id.iconLayout).setVisibility(View.GONE);
		mIcon = (ImageView) findViewById(R.id.icon);
		mIcon.setMinimumWidth(140);
		mIcon.setMinimumHeight(140);
		
		mPriceTextView = (TextView) findViewById(R.id.priceTextView);
		mPriceTextView.setOnClickListener(this);
		if(mType == 2){
		}
		
		
		LinearLayout selectDateLayout = (LinearLayout)findViewById(R.id.buttonSelectDate);
		selectDateLayout.setOnClickListener(this);
		mBtnSelectGoods = (Button) findViewById(R.id.btnSelectGoods);
		mBtnSelectGoodsCategory = (Button) findViewById(R.id.btnSelectGoodsCategory);
		mBtnSelectGoods.setOnClickListener(this);
		mBtnSelectGoodsCategory.setOnClickListener(this);
		

		mGoodsEditText = (EditText) findViewById(R.id.editTextGoods);
		mGoodsCategroyTextView = (TextView) findViewById(R.id.textViewGoodsCategory);
		mGoodsEditText.requestFocus();
		mDateTextView = (TextView) findViewById(R.id.dateTimeTextView);

		mAddressEditText = (EditText) findViewById(R.id.editTextAddress);
		mMemoEditText = (EditText) findViewById(R.id.editTextMemo);
		mBtnSave = (Button) findViewById(R.id.btnSave);
		mBtnSave.setOnClickListener(this);

		Button btnSelectDate = (Button) findViewById(R.id.btnSelectDate);
		btnSelectDate.setOnClickListener(this);
		
		Button btnUseTemplate = (Button) findViewById(R.id.btnUseTemplate);
		btnUseTemplate.setOnClickListener(this);
		
		Button btnLocat = (Button) findViewById(R.id.btnLocat);
		btnLocat.setOnClickListener(this);
		
		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setOnClickListener(this);
		
		initAccountList();
		
		// mode 1 from the intent starts the wizard-driven add flow
		if(1 == getIntent().getIntExtra("mode", 0)){
			mMode = 4;
		}
		
		// init must run after every view above is bound, because each init path writes into these
		// fields.
		init();
		
		checkAd();
	}

	/**
	 * Fills the form from a bundle. It is used for new entries and again for "next entry" resets.
	 * Values are applied in a fixed order so that later extras override earlier defaults. The
	 * category comes first from the "lastCategory" preference or the first stored category, and a
	 * non-empty "category" extra then replaces it. The date is reset to today unless "isNext" is
	 * set, and a "timestamp" extra replaces it after that. The account comes from the "account"
	 * extra, defaulting to 1. Only -1 makes it fall back to the "defaultAccount" preference.
	 */
	public void initFromBundle(Bundle data){
		DB db = DB.getInstance(this);
		ArrayList<GoodsCategory> goodsCategories = null;
		// Type 0 reads category list 0. Types 1 and 2 both read list 1.
		if(mType==0){
			goodsCategories = db.getGoodsCategories(0);
		}else if(mType==1||mType==2){
			goodsCategories = db.getGoodsCategories(1);
			if(mType==2){
				if(mMemberStrings != null)
					mMemberStrings.clear();
			}
		}
		// An empty category list leaves the category text as it was.
		if (goodsCategories.size() > 0) {
			String category = null;
			String lastCategory = Utility.getSharedPrefrenceStringValue(this, "lastCategory", "");
			if(!TextUtils.isEmpty(lastCategory)){
				category = lastCategory;
				mGoodsCategroyTextView.setText(lastCategory);
			}else{
				category = goodsCategories.get(0).name;
				mGoodsCategroyTextView.setText(category);
			}
			
			if(mAddCreditWizard != null){
				mAddCreditWizard.setGoodsCategoryText(category);
			}
		}

		
		// When "isNext" is true the previously chosen date and mCreditTimeStamp are kept. A run of
		// entries can then share one date.
		boolean isNext = data.getBoolean("isNext");
		if(!isNext){
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			mCreditTimeStamp = calendar.getTimeInMillis();
			// Calendar months are zero-based, hence month + 1. The day and month are not
			// zero-padded.
			String date = String.format("%d-%d-%d", year,(month + 1),day);
			TextView dateTextView = (TextView) findViewById(R.id.dateTimeTextView);
			dateTextView.setText(date);
		}
		// A missing price becomes 0, which shows as "0.0". saveToCredit later rejects that value.
		double price = data.getDouble("price", 0);
		mPriceTextView.setText(String.valueOf(price));
		
		String goods = data.getString("goods");
		String category = data.getString("category");
		if(!TextUtils.isEmpty(goods)){
			mGoodsEditText.setText(goods);
			mGoodsEditText.setSelection(goods.length());
		}
		else{
			mGoodsEditText.setText("");
		}
		
		if(!TextUtils.isEmpty(category)){
			mGoodsCategroyTextView.setText(category);
		}
		
		// Example: with no "account" extra the account is 1. With "account" set to -1 and the
		// preference holding 3, the account is 3.
		int account = data.getInt("account", 1);
		if(account != -1){
			mDefaultAccount = account;
		}else{
			mDefaultAccount = Utility.getSharedPrefrenceIntValue(this, "defaultAccount", 1);
		}
		
		// If no Account row has this id, the account label keeps its old text, but mDefaultAccount
		// still holds the id.
		mAccount = (Account)db.query(Account.class, mDefaultAccount);
		if(mAccount != null){
			mTextViewAccount.setText(mAccount.name);
		}
		
		// An explicit timestamp wins over both today's date and a date kept by "isNext".
		long timestamp = data.getLong("timestamp", -1);
		if(timestamp != -1){
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			mCreditTimeStamp = timestamp;
			String date = String.format("%d-%d-%d", year,(month + 1),day);
			TextView dateTextView = (TextView) findViewById(R.id.dateTimeTextView);
			dateTextView.setText(date);
		}
		
		String addr = data.getString("address");
		if(!TextUtils.isEmpty(addr)){
			mAddressEditText.setText(addr);
		}
		
		// The memo is always overwritten, with "" when the extra is empty, so a "next entry" reset
		// clears the previous memo.
		String memo = data.getString("memo");
		if(!TextUtils.isEmpty(memo)){
			mMemoEditText.setText(memo);
		}else{
			mMemoEditText.setText("");
		}
		
	}
	
	/**
	 * Fills the form from the intent extras. It then checks the over-budget warning on a
	 * background thread, because doStatisticsByDate and the budget query hit storage.
	 */
	private void initForAddCredit() {
		Bundle data = getIntent().getExtras();
		initFromBundle(data);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// The "over_budget" preference defaults to true, so the check runs unless it has
				// been turned off.
				boolean budgetOverRemind = Utility.getSharedPrefrenceBooleanValue(AddSpendCreditActivity.this, "over_budget", true);
				if(budgetOverRemind){
					double monthSpend = 0;
					HashMap<String, Double> map = Utility.doStatisticsByDate(AddSpendCreditActivity.this);
					if(map.containsKey("monthSpend")){
						monthSpend = map.get("monthSpend");
					}
					DB db = DB.getInstance(AddSpendCreditActivity.this);
					// Looks up the budget row whose category is -1 and compares it with this
					// month's total spend.
					final Budget item = (Budget)db.query(Budget.class, "category=?", new String[]{String.valueOf(-1)});
					final double monthSpend2 = monthSpend;
					// View changes must happen on the UI thread, so the result is posted back
					// here.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							TextView overBudgetTextView = (TextView)findViewById(R.id.overBudgetTextView);
							if(item != null){
								double totalBudget = item.amount;
								
								// Example: a budget of 1000 with 1200 spent gives leftAmount -200.
								// The label then shows the negative value -200.00 and opens
								// BudgetManagerActivity when tapped. When no budget row exists the
								// label is left untouched.
								double leftAmount = totalBudget - monthSpend2;
								if(leftAmount < 0){
									overBudgetTextView.setVisibility(View.VISIBLE);
									String str = String.format("您己超支:%.2f", leftAmount);
									overBudgetTextView.setText(str);
									
									overBudgetTextView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(AddSpendCreditActivity.this, BudgetManagerActivity.class);
											startActivity(intent);
										}
									});
									
								}else{
									overBudgetTextView.setVisibility(View.GONE);
								}
							}
						}
					});
				}
			}
		}).start();

	}
	
	
	/**
	 * Adding a template reuses the add-credit setup. It first hides the after-save options and the
	 * use-template button, which apply only to real entries.
	 */
	private void initForAddTemplate() {
		setTitle(getString(R.string.addSpendTemplate));
		RelativeLayout addAfterLayout = (RelativeLayout) findViewById(R.id.addAfterLayout);
		addAfterLayout.setVisibility(View.GONE);
		Button btnUseTemplate = (Button) findViewById(R.id.btnUseTemplate);
		btnUseTemplate.setVisibility(View.GONE);
		initForAddCredit();
	}

	/**
	 * Loads the Credit whose id is in the intent. It is held in mCredit so that saveToCredit in
	 * mode 3 updates that object in place.
	 */
	private void initForModifyCredit() {
		RelativeLayout addAfterLayout = (RelativeLayout) findViewById(R.id.addAfterLayout);
		addAfterLayout.setVisibility(View.GONE);
		Button btnUseTemplate = (Button) findViewById(R.id.btnUseTemplate);
		btnUseTemplate.setVisibility(View.GONE);
		mBtnSave.setText(getString(R.string.sure));

		int id = getIntent().getIntExtra("id", -1);
		if (id != -1) {
			DB db = DB.getInstance(this);
			Credit credit = (Credit) db.query(Credit.class, id);
			if (credit != null) {
				mPriceTextView.setText(String.valueOf(credit.price));
				mGoodsEditText.setText(credit.goods);
				mGoodsCategroyTextView.setText(credit.category);
				mDateTextView.setText(credit.date);
				mAddressEditText.setText(credit.address);
				mMemoEditText.setText(credit.memo);
				
				mAccount = (Account)db.query(Account.class, credit.ac_type);
				mDefaultAccount = credit.ac_type;
				// Keeping the stored timestamp means an edit that does not touch the date saves
				// the original time, not the current time.
				mCreditTimeStamp = credit.credit_timestamp;
				if(mAccount != null){
					mTextViewAccount.setText(mAccount.name);
				}

				mCredit = credit;
			} else {
				// If the id is not in the database, a blank Credit with that id is kept so that
				// the mode 3 save has an object to update.
				mCredit = new Credit();
				mCredit._id = id;
			}
		}
	}

	/**
	 * Like initForModifyCredit but for a Template. The template becomes mCredit, which
	 * saveToTemplate later casts back to Template.
	 */
	private void initForModifyTemplate() {
		RelativeLayout addAfterLayout = (RelativeLayout) findViewById(R.id.addAfterLayout);
		addAfterLayout.setVisibility(View.GONE);
		Button btnUseTemplate = (Button) findViewById(R.id.btnUseTemplate);
		btnUseTemplate.setVisibility(View.GONE);
		mBtnSave.setText(getString(R.string.sure));
		int id = getIntent().getIntExtra("id", -1);
		if (id != -1) {
			DB db = DB.getInstance(this);
			Template template = (Template) db.query(Template.class, id);
			if (template != null) {
				mPriceTextView.setText(String.valueOf(template.price));
				mGoodsEditText.setText(template.goods);
				mGoodsCategroyTextView.setText(template.category);
				mDateTextView.setText(template.date);
				mAddressEditText.setText(template.address);
				mMemoEditText.setText(template.memo);
				mAccount = (Account)db.query(Account.class, template.ac_type);
				mDefaultAccount = template.ac_type;
				if(mAccount != null){
					mTextViewAccount.setText(mAccount.name);
				}
				mCredit = template;
				if(!TextUtils.isEmpty(template.name)){
					// The title shows the template's name when it has one.
					setTitle(getString(R.string.edit_template) + '-' + template.name);
				}else{
					setTitle(getString(R.string.edit_template));
				}
					
			}
		}
	}

	// modes: 0 modify template, 1 add credit, 2 add template, 3 modify credit, 4 add credit with wizard
	private void init() {
		if (mMode == 3) {
			initForModifyCredit();
		} else if (mMode == 0) {
			initForModifyTemplate();
		} else if (mMode == 2) {
			initForAddTemplate();
		} else if (mMode == 1) {
			initForAddCredit();
		}else if(mMode == 4){
			// The wizard is created 50 ms later on the handler, after this method returns. The
			// plugin fill and the left panel below therefore see the form before initForAddCredit
			// has filled it.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mAddCreditWizard = new AddCreditWizard();
					mAddCreditWizard.showWizard(AddSpendCreditActivity.this);
					initForAddCredit();
				}
			},50);
		}
		
		// Plugin data is applied after the mode-specific fill, so for modes 0 to 3 it overrides
		// what was loaded.
		mIsFromPlugin = getIntent().getBooleanExtra("fromPlugin", false);
		if(mIsFromPlugin){
			Bundle data = getIntent().getExtras();
			fillFromPlugin(data);
			// The toast asks the user to adjust the category and other details.
			Toast.makeText(this, "请修改类别等信息", Toast.LENGTH_LONG).show();
		}
		
		String category = "";
		CharSequence categorySequence = mGoodsCategroyTextView.getText();
		if(categorySequence != null)
			category = categorySequence.toString();
		// The quick-entry panel is built for whatever category text is on the form at this point.
		// An empty string is used if the text is null.
		initLeftPanel(category);
	}

	/**
	 * Validates the form and writes a Credit. It returns false after showing a toast for an empty
	 * category or a zero price. Modes 1 and 4 insert a new row, and mode 3 updates mCredit. Any
	 * other mode writes nothing but still returns true.
	 */
	private boolean saveToCredit() {
		boolean ok = false;
		String goods = mGoodsEditText.getText().toString();
		String goods_category = mGoodsCategroyTextView.getText().toString();
		if(TextUtils.isEmpty(goods_category)){
			Toast.makeText(this, "类别不能为空", Toast.LENGTH_LONG).show();
			return ok;
		}
		DB db = DB.getInstance(this);
		String categoryName = mGoodsCategroyTextView.getText().toString();
		// A goods name not yet listed under the category is added to that category before the
		// price is checked. The goods entry is therefore kept even when the save is then rejected
		// for a zero price.
		if (!TextUtils.isEmpty(goods) && !db.isExistInCategory(goods, categoryName)) {
			int categoryId = db.getCategoryId(categoryName);
			if(categoryId != -1)
				db.addGoods(goods, categoryId, categoryName);
		}
		
		String priceString = mPriceTextView.getText().toString();
		// Text that is not a number makes parseDouble throw NumberFormatException out of this
		// method.
		double price = Double.parseDouble(priceString);
		
		if(price == 0){
			Toast.makeText(this, "帐目数值为０", Toast.LENGTH_LONG).show();
			return ok;
		}
		
		String category = mGoodsCategroyTextView.getText().toString();
		String date = mDateTextView.getText().toString();
		String address = mAddressEditText.getText().toString();
		String memo = mMemoEditText.getText().toString();

		long result = -1;
		if (mMode == 1 || mMode == 4) {
			Credit credit = new Credit();
			credit.type = mType;
			credit.price = price;
			credit.goods = goods;
			credit.category = category;
			credit.date = date;
			credit.credit_timestamp = mCreditTimeStamp;
			credit.timestamp = System.currentTimeMillis();
			credit.address = address;
			credit.memo = memo;
			credit.ac_type = mDefaultAccount;
			mCredit = credit;
			result = db.addCredit(credit);
			// Only inserts remember the account as the next default. Edits do not change it.
			Utility.saveToSharedPrefrence(this, "defaultAccount", mDefaultAccount);
		} else if (mMode == 3) {
			mCredit.type = mType;
			mCredit.price = price;
			mCredit.goods = goods;
			mCredit.category = category;
			mCredit.date = date;
			mCredit.credit_timestamp = mCreditTimeStamp;
			mCredit.timestamp = System.currentTimeMillis();
			mCredit.address = address;
			mCredit.memo = memo;
			mCredit.ac_type = mDefaultAccount;
			db.updateCredit(mCredit);
		}
		
		
		// result stays -1 in mode 3, so group members are written only after a successful insert.
		// They are linked by the new row id, cast to int.
		if(mType == 2){
			if(result != -1){
				// each member entry is "contact,phone,price"
				for (int i = 0; i < mMemberStrings.size(); i++) {
					String memberString = mMemberStrings.get(i);
					// Example: "x,y,12.5" gives contact x, phone y and price 12.5. A missing or
					// non-numeric third part is caught, and price is left unset by this line.
					// Fewer than two parts throws before the try.
					String[] temps = memberString.split(",");
					GroupCredit groupCredit = new GroupCredit();
					groupCredit.contact = temps[0];
					groupCredit.phone =temps[1];
					try{
						groupCredit.price = Double.parseDouble(temps[2]);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					groupCredit.credit_id = (int)result;
					db.addGroupCredit(groupCredit);
				}
			}
		}
		
		ok = true;
		return ok;
	}
	
	/**
	 * Runs after a successful save. If the "next" box is checked, it sets isNext and re-runs init,
	 * which clears the goods and memo and keeps the date. Sharing is offered only in mode 1: the
	 * entry text and a screenshot, when one was saved, go to a chooser. The screen finishes unless
	 * "next" is checked. Every mode other than 1 finishes.
	 */
	@Override
	protected void checkShare() {
		CheckBox checkBoxNext = (CheckBox) findViewById(R.id.checkBoxNext);
		boolean isChecked = checkBoxNext.isChecked();
		if(isChecked){
			getIntent().putExtra("isNext", true);
			init();
		}
		CheckBox checkBoxShare = (CheckBox)findViewById(R.id.checkBoxShare);
		if(mMode == 1 ){
			if(checkBoxShare.isChecked()){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/png");
				share.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享");
				
				// The share text fills in the date, address, price and goods, in that order.
				share.putExtra(android.content.Intent.EXTRA_TEXT, String.format("#我的账本#我%s在%s花了%s块在%s上...", mDateTextView.getText(), mAddressEditText.getText().toString(), mPriceTextView.getText(), mGoodsEditText.getText()));
				String path = Utility.saveShareScreenShot(this);
				// An empty path means no screenshot was saved, so the share carries only the text.
				if(!TextUtils.isEmpty(path)){
					Uri uri = Uri.fromFile(new File(path));
					share.putExtra(Intent.EXTRA_STREAM, uri);  
				}
				
				startActivity(Intent.createChooser(share, getTitle()));
				
				if(!isChecked){
					finish();
				}
			}else{
				if(!isChecked){
					finish();
				}else{
					// When "next" is checked without sharing, both boxes are cleared for the
					// following entry. In the sharing branch they stay checked.
					checkBoxNext.setChecked(false);
					checkBoxShare.setChecked(false);
				}
			}
		}else{
			finish();
		}
	}

	/**
	 * Validates the form the same way saveToCredit does, then fills a template. Mode 2 creates a
	 * fresh Template and hands off to showSaveTemplateDialog. Other modes cast the loaded mCredit
	 * to Template, update it when hasTemplate finds its name or else add it, and then finish. The
	 * method returns false on every path, so onClick's post-save steps never run for templates.
	 */
	private boolean saveToTemplate() {
		String goods = mGoodsEditText.getText().toString();
		String goods_category = mGoodsCategroyTextView.getText().toString();
		if(TextUtils.isEmpty(goods_category)){
			Toast.makeText(this, "类别不能为空", Toast.LENGTH_LONG).show();
			return false;
		}
		DB db = DB.getInstance(this);
		String categoryName = mGoodsCategroyTextView.getText().toString();
		if (!TextUtils.isEmpty(goods) && !db.isExistInCategory(goods, categoryName)) {
			int categoryId = db.getCategoryId(categoryName);
			if(categoryId != -1)
				db.addGoods(goods, categoryId, categoryName);
		}
		
		String priceString = mPriceTextView.getText().toString();
		double price = Double.parseDouble(priceString);
		
		if(price == 0){
			Toast.makeText(this, "帐目数值为０", Toast.LENGTH_LONG).show();
			return false;
		}
		
		String category = mGoodsCategroyTextView.getText().toString();
		String date = mDateTextView.getText().toString();
		String address = mAddressEditText.getText().toString();
		String memo = mMemoEditText.getText().toString();

		if (mMode == 2) {
			mCredit = new Template();
		}

		mCredit.type = mType;
		mCredit.price = price;
		mCredit.goods = goods;
		mCredit.category = category;
		mCredit.date = date;
		mCredit.credit_timestamp = mCreditTimeStamp;
		mCredit.timestamp = System.currentTimeMillis();
		mCredit.address = address;
		mCredit.memo = memo;
		mCredit.ac_type = mDefaultAccount;

		if (mMode != 2) {

			Template template = (Template) mCredit;
			if (db.hasTemplate(template.name)) {
				db.updateTemplate(template);
			} else {
				// addTemplate returning -1 triggers a toast saying the template already exists.
				if (db.addTemplate(template) == -1) {
					Toast.makeText(this, "模板保存失败,己存在此模板",
							Toast.LENGTH_SHORT).show();
				}
			}
			finish();
		} else {
			showSaveTemplateDialog();
		}

		return false;
	}

	/**
	 * Chooses a credit or template save by mMode. After a successful credit save, it broadcasts a
	 * "total_budget" background task carrying the saved category.
	 */
	private boolean checkAndSave() {
		boolean result = false;
		if(mMode == 1 || mMode == 3 || mMode == 4){
			result = saveToCredit();
			if(result){
				mGoodsCategroyTextView.getText().toString();
				String category = mGoodsCategroyTextView.getText().toString();
				
				Intent intent = new Intent("org.soltador.accountrecorder.vip.action.backgroud_task");
				intent.putExtra("task", "total_budget");
				intent.putExtra("category", category);
				sendBroadcast(intent);
				
				
			}
		}else if (mMode == 0 || mMode == 2){
			result = saveToTemplate();
		} 
		return result;
	}

	@Override
	public void onClick(View view) {
		// The base class handles its own views first. This switch then handles the views wired in
		// onCreate.
		super.onClick(view);
		int id = view.getId();
		Intent intent = null;
		switch (id) {
		case R.id.btnLocat:
			intent = new Intent(this, AddressActivity.class);
			startActivityForResult(intent, 6);
			break;
		case R.id.btnSelectGoods:
			// Request code 2 goes to a goods picker: the income picker for type 0, and the sliding
			// spend picker otherwise. isIncome is false in the second branch because it only runs
			// when mType is not 0.
			if(mType == 0){
				intent = new Intent(this, IncomeGoodsCategoryActivity.class);
				intent.putExtra("type", true);
				startActivityForResult(intent, 2);
			}else{
				intent = new Intent(this, SlidingSpendGoodsCategoryActivity.class);
				intent.putExtra("type", true);
				intent.putExtra("isIncome", mType == 0);
				startActivityForResult(intent, 2);
			}
			break;
			
		case R.id.btnSelectGoodsCategory:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			DB db = DB.getInstance(this);
			ArrayList<GoodsCategory> list = db.getGoodsCategories(mType == 0 ? 0 : 1);
			final String[] categoryStrings = new String[list.size()];
			for (int i = 0; i < categoryStrings.length; i++) {
				categoryStrings[i] = list.get(i).name;
			}
			
			// The list is built from the categories of the current type. In wizard mode, picking one copies the
			// wizard's goods text into the form and advances the wizard.
			builder.setSingleChoiceItems(categoryStrings, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					final String category = categoryStrings[which];
					mGoodsCategroyTextView.setText(category);
					if(mAddCreditWizard != null && !mAddCreditWizard.isFinished()){
						mGoodsEditText.setText(mAddCreditWizard.getGoodsText());
						mAddCreditWizard.setGoodsCategoryText(category);
						mAddCreditWizard.next(false);
					}
				}
			});
			builder.create().show();
			break;
		}
			
		case R.id.priceTextView:
			// In group mode the price is the sum of the member shares, so the number keyboard is
			// not opened.
			if(mType == 2){
				Toast.makeText(this, "请使用增加人员来增加支出", Toast.LENGTH_SHORT).show();
				break;
			}
			intent = new Intent(this, NumberKeybordActivity.class);
			intent.putExtra("price", mPriceTextView.getText());
			startActivityForResult(intent, 1);
			break;
		case R.id.btnUseTemplate:
			intent = new Intent(this, TemplateActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("mode", TemplateActivity.MODE_SELECT);
			startActivityForResult(intent, 7);
			break;
		case R.id.buttonSelectDate:
		case R.id.btnSelectDate: {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialog = new DatePickerDialog(AddSpendCreditActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The deprecated Date constructor takes the year minus 1900 and a
							// zero-based month, and gives local midnight of the picked day. A
							// monthOfYear of 0 is shown as month 1.
							Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
							mCreditTimeStamp = date.getTime();

							TextView txtTextView = (TextView) findViewById(R.id.dateTimeTextView);
							String dateString = String.format("%d-%d-%d", year,
									monthOfYear + 1, dayOfMonth);
							txtTextView.setText(dateString);
						}
					}, year, month, day);
			dialog.show();
		}
			break;
		case R.id.btnSave:
			// Runs only when checkAndSave returns true, which happens only for credit modes 1, 3
			// and 4.
			if (checkAndSave()) {
				// Running 100 ms later keeps the preference write and add count off the click
				// path. The category is read now, before any reset done by checkShare.
				final String savedCategory = mGoodsCategroyTextView.getText().toString();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkAndSaveAddCount();
						SharedPreferences settings = getSharedPreferences("setting", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("lastCategory", savedCategory).commit();
					}
				}, 100);
						
				
				
				CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxSaveTemplate);
				boolean useAsTemplate = checkBox.isChecked();
				// The save-as-template prompt applies only to types 0 and 1, so a group spend
				// always goes straight to checkShare.
				if (useAsTemplate && (mType == 0 || mType == 1)) {
					showSaveTemplateDialog();
				} else {
					checkShare();
				}
			}
			
			break;
			
		case R.id.btnAddMember:
			intent = new Intent(this,  MembersActivity.class);
			// The current member list, null before the first result, is passed so that
			// MembersActivity can edit it.
			intent.putExtra("members", mMemberStrings);
			startActivityForResult(intent, 11);
			break;
		case R.id.icon:
			PluginHelper.getInstance(this);
			// The barcode plugin is started for a result with REQUEST_GET_PRODUCT_INFO, and
			// fillFromPlugin handles the returned extras.
			Plugin plugin = PluginHelper.getPlugin(this, PluginHelper.BARCODE_PLUGIN);
			if(plugin == null){
				Toast.makeText(this, "还没有安装插件", Toast.LENGTH_LONG).show();
				break;
			}
				
			Bundle data = new Bundle();
			data.putString("from", "AddSpendCreditActivity");
			PluginHelper.startPluginActivityByActionFromResult(this, plugin, data, Utility.REQUEST_GET_PRODUCT_INFO);
			break;
		}
		
		
		// Every Button click is reported through Feedback, labelled with the button text, except
		// save and the date button. The date row is a LinearLayout and is never reported.
		if(view instanceof Button){
			String action = ((Button)view).getText().toString();
			if(id == R.id.btnSave || id == R.id.btnSelectDate){
				return;
			}
			Feedback.feedbackClick(this, "支出一笔－"+action);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results without an Intent, such as a plain cancel, are ignored.
		if (data == null)
			return;
		// Request 1 is the number keyboard, which returns a double in "data". In wizard mode the
		// wizard's goods text is then copied into the goods field.
		if (requestCode == 1) {
			double result = data.getDoubleExtra("data", 0);
			mPriceTextView.setText(String.valueOf(result));
			mGoodsEditText.requestFocus();
			if(mAddCreditWizard != null){
				mGoodsEditText.setText(mAddCreditWizard.getGoodsText());
			}
		} else if (requestCode == 2) {
			// A category or goods name returned empty leaves that form field as it was. The wizard
			// is still given the raw values, including null.
			String goodsCategory = data.getStringExtra("category_name");
			if(mAddCreditWizard != null){
				mAddCreditWizard.setGoodsCategoryText(goodsCategory);
			}
			if(!TextUtils.isEmpty(goodsCategory)){
				mGoodsCategroyTextView.setText(goodsCategory);
			}
			
			String name = data.getStringExtra("name");
			if (!TextUtils.isEmpty(name)) {
				mGoodsEditText.setText(name);
			}
			if(mAddCreditWizard != null){
				mAddCreditWizard.setGoodsText(name);
			}
		} else if (resultCode == 6) {
			mIsFromSelect = true;
			String address = data.getStringExtra("address");
			mAddressEditText.setText(address);
		}else if(resultCode == 11){
			ArrayList<String> members = data.getStringArrayListExtra("members");
			if(members != null){
				mMemberStrings = members;
				// Example: members "a,1,10" and "b,2,5.5" give a price of 15.5 and a label of
				// "a,... 共2人". An empty list sets the price to 0.0 and leaves the label unchanged.
				double totalPrice = 0;
				for (String memberString : members) {
					String[] temps = memberString.split(",");
					String priceStr = temps[2];
					double price = Double.parseDouble(priceStr);
					totalPrice += price;
				}
				TextView priceTextView = (TextView)findViewById(R.id.priceTextView);
				priceTextView.setText(String.valueOf(totalPrice));
				
				TextView memberTextView = (TextView)findViewById(R.id.membersTextView);
				switch (members.size()) {
				case 0:
					break;

				default:
					String temp = members.get(0);
					String[] temps = temp.split(",");
					memberTextView.setText(String.format("%s,... 共%d人", temps[0],members.size()));
					break;
				}
			}
		}else if (requestCode == 7) {
			// Applying a template fills the price, goods, category, address and memo. The date and
			// account are left as they are.
			int id = data.getIntExtra("id", -1);
			if (id != -1) {
				DB db = DB.getInstance(this);
				Template template = (Template) db.query(Template.class, id);
				if (template != null) {
					mPriceTextView.setText(String.valueOf(template.price));
					mGoodsEditText.setText(template.goods);
					mGoodsCategroyTextView.setText(template.category);
					mAddressEditText.setText(template.address);
					mMemoEditText.setText(template.memo);
				}
			}

		}else if(requestCode == Utility.REQUEST_GET_PRODUCT_INFO){
			fillFromPlugin(data.getExtras());
		}
	}

	/**
	 * Copies the price and goods from a plugin bundle. A missing goods name clears the field, and
	 * a missing price shows 0.0. The date changes only for a non-zero "time", formatted with
	 * zero-padded month and day. The memo changes only when the bundle has a non-empty one.
	 */
	private void fillFromPlugin(Bundle data){
		String barcode = data
				.getString("barcode");
		String goods = data.getString("goods");
		double price = data
				.getDouble("price", 0);
		long time = data.getLong("time", 0);
		data.getString("company");
		data.getString("imagePath");
		String memo = data.getString("memo");
		
		Log.e("addspendcredit", "barcode="+barcode);
		Log.e("addspendcredit", "barcode="+goods);
		Log.e("addspendcredit", "barcode="+price);
		
		
		mPriceTextView.setText(String.valueOf(price));
		mGoodsEditText.setText(goods);
		
		if(time != 0){
			mCreditTimeStamp = time;
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
			java.util.Date date = new java.util.Date(time);
			mDateTextView.setText(s.format(date));
		}
		
		if(!TextUtils.isEmpty(memo))
			mMemoEditText.setText(memo);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The plugin lookup runs 10 ms after resume and shows the barcode icon row only when the
		// barcode plugin is found. A plugin installed while the screen was paused is therefore
		// picked up.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				PluginHelper.getInstance(AddSpendCreditActivity.this);
				Plugin plugin = PluginHelper.getPlugin(AddSpendCreditActivity.this, PluginHelper.BARCODE_PLUGIN);
				View iconLayout = findViewById(R.id.iconLayout);
				iconLayout.setVisibility(View.GONE);
				if(plugin == null){
					iconLayout.setVisibility(View.GONE);
				}else{
					iconLayout.setVisibility(View.VISIBLE);
				}
			}
		}, 10);
	}


	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// The location helper's map manager is released on a background thread, so onDestroy does
		// not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocationHelper.getInstance(AddSpendCreditActivity.this).destroyBMapManager();
			}
		}).start();
		
		// Screens opened from the home-screen widget refresh it on close so that it reflects the
		// new entry.
		if(getIntent().getBooleanExtra("fromWidget", false)){
			Log.d("AddIncomeCreditActivity", "fromWidget");
			WidgetProvider.updateWidget(this);
		}
		
		super.onDestroy();
	}

	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// The first Back press while the left panel is open only closes the panel. super is
	    	// skipped, so the activity stays open. Later repeats of a held key and any other key
	    	// go to the default handling.
	    	if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
	    		
    			 if(mSlidingMenu.isLeftOpened()){
        			mSlidingMenu.close();
        			return false;
                 }
			}
	    	return super.onKeyDown(keyCode, event);
		}
}
