/*
 * Screen for entering or editing one money record (a Credit) or a reusable Template, in four modes
 * chosen by mMode. onCreate reads the "type" extra into mType, binds the views, then init() fills
 * the form by mode; plugin extras can then overwrite some fields. Sub-screens report back through
 * onActivityResult: the number keypad (request 1), the address picker and the template list
 * (request 7). Pressing save runs checkAndSave, which goes to saveToCredit or saveToTemplate, then
 * either the save-as-template dialog or checkShare. The fill methods set mCreditTimeStamp,
 * mDefaultAccount and mCredit, and the save methods read them back.
 */
package org.soltador.accountrecorder.ui;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.location.LocationHelper;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.WidgetProvider;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.CheckBox;

/**
 * Every view given a listener in onCreate, including the layout row for the date, is handled by
 * the single onClick below.
 */
public class AddIncomeCreditActivity extends BaseAddCreditActivity implements
		View.OnClickListener {

	/**
	 * Holds the price as text; both save methods read it back with Double.parseDouble, and every
	 * fill path writes it with String.valueOf of a double.
	 */
	TextView mPriceTextView;
	TextView mGoodsCategroyTextView;
	/**
	 * Shows the date as text, and that text is what gets stored in the date field; the matching
	 * epoch value is kept apart in mCreditTimeStamp.
	 */
	TextView mDateTextView;
	EditText mMemoEditText;

	Button mBtnSelectGoodsCategory;
	Button mBtnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_income_credit);
		
		// The same LocationHelper is fetched again in initForAddCredit to read an address, and it
		// is released in onDestroy through destroyBMapManager.
		LocationHelper.getInstance(this);

		// With the default -1 or any value other than 0, 1 or 2, mType is left as it was and the
		// title is unchanged. Type 2 sets no title but shows the members row and its divider line.
		int type = getIntent().getIntExtra("type", -1);
		if (type == 0) {
			setTitle("收入一笔");
			mType = 0;
		} else if (type == 1) {
			setTitle("支出一笔");
			mType = 1;
		} else if (type == 2) {
			mType = 2;
			LinearLayout membersLinearLayout = (LinearLayout) findViewById(R.id.membersLinearLayout);
			membersLinearLayout.setVisibility(View.VISIBLE);
			ImageView lineImageView = (ImageView) findViewById(R.id.firstLineImageView);
			lineImageView.setVisibility(View.VISIBLE);
		}

		mPriceTextView = (TextView) findViewById(R.id.priceTextView);
		mPriceTextView.setOnClickListener(this);

		LinearLayout selectDateLayout = (LinearLayout) findViewById(R.id.buttonSelectDate);
		selectDateLayout.setOnClickListener(this);

		mBtnSelectGoodsCategory = (Button) findViewById(R.id.btnSelectGoodsCategory);
		mBtnSelectGoodsCategory.setOnClickListener(this);

		mGoodsCategroyTextView = (TextView) findViewById(R.id.textViewGoodsCategory);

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

		initAccountList();

		init();
		
		checkAd();

	}

	/**
	 * The category is chosen in this order: for income (mType 0), the last income category saved
	 * in preferences, else the first of getGoodsCategoriesByOrder(0); for other types, the first
	 * of getGoodsCategoriesByOrder(1). A non-empty "category" extra overrides either choice. If no
	 * source yields a name, the text is set to null.
	 */
	private void initForAddCredit() {
		String categoryString = null;

		DB db = DB.getInstance(this);

		if (mType == 0) {
			String lastCategory = Utility.getSharedPrefrenceStringValue(this,
					"lastIncomeCategory", "");
			if (!TextUtils.isEmpty(lastCategory)) {
				categoryString = lastCategory;
			} else {
				ArrayList<GoodsCategory> categories = db
						.getGoodsCategoriesByOrder(0);
				if (categories.size() > 0) {
					categoryString = categories.get(0).name;
				}
			}
		} else {
			ArrayList<GoodsCategory> categories = db
					.getGoodsCategoriesByOrder(1);
			if (categories.size() > 0) {
				categoryString = categories.get(0).name;
			}
		}

		// A template from the left menu brings its price, category and memo as extras.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("category"))) {
			categoryString = getIntent().getStringExtra("category");
		}
		mGoodsCategroyTextView.setText(categoryString);

		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// This is the current instant, time of day included, whereas a date picked in the dialog
		// gives local midnight.
		mCreditTimeStamp = calendar.getTimeInMillis();

		// Calendar.MONTH counts from zero, so 1 is added; for the fifth of March, month is 2 and
		// the text reads "<year>-3-5", with no zero padding.
		String date = String.format("%d-%d-%d", year, month + 1, day);

		mDateTextView.setText(date);
		
		// Without a "price" extra this shows "0.0", and both save methods refuse a zero price
		// until it is changed.
		mPriceTextView.setText(String.valueOf(getIntent().getDoubleExtra("price", 0)));

		LocationHelper locationHelper = LocationHelper
				.getInstance(AddIncomeCreditActivity.this);
		if (!TextUtils.isEmpty((locationHelper.getAddress()))) {
			mAddressEditText.setText(locationHelper.getAddress());
		} else {
			mAddressEditText.setText("");
		}
		
		// The account id comes from preferences and defaults to 1. If no Account row matches, the
		// account label is left untouched.
		mDefaultAccount = Utility.getSharedPrefrenceIntValue(this, "defaultAccount", 1);
		mAccount = (Account) db.query(Account.class, mDefaultAccount);
		if(mAccount != null){
			mTextViewAccount.setText(mAccount.name);
		}
		
		mMemoEditText.setText(getIntent().getStringExtra("memo"));
	}

	// Modes: 3 = modify credit, 0 = modify template, 2 = add template, 1 = add credit
	private void init() {
		if (mMode == 3) {
			initForModifyCredit();
		} else if (mMode == 0) {
			initForModifyTemplate();
		} else if (mMode == 2) {
			initForAddTemplate();
		} else if (mMode == 1) {
			initForAddCredit();
		}

		mIsFromPlugin = getIntent().getBooleanExtra("fromPlugin", false);

		if (mIsFromPlugin) {
			Bundle extras = getIntent().getExtras();
			fillFromPlugin(extras);
			Toast.makeText(AddIncomeCreditActivity.this, "请修改类别等信息",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * A plugin supplies the goods name, which goes into the category field, and the price. A
	 * "time" of 0 keeps the date already shown. A non-zero time is shown as yyyy-MM-dd with zero
	 * padding, unlike the unpadded format used elsewhere. An empty memo leaves the memo field as
	 * it is.
	 */
	private void fillFromPlugin(Bundle extras) {
		String barcode = extras.getString("barcode");
		String goodsName = extras.getString("goods");
		double price = extras.getDouble("price", 0.0);
		long date = extras.getLong("time", 0);
		extras.getString("company");
		extras.getString("imagePath");
		String memo = extras.getString("memo");

		Log.w("addIncomeCredit", "barcode=" + barcode);
		Log.w("addIncomeCredit", "barcode=" + goodsName);
		Log.w("addIncomeCredit", "barcode=" + price);

		mPriceTextView.setText(String.valueOf(price));
		mGoodsCategroyTextView.setText(goodsName);

		if (date != 0) {
			mCreditTimeStamp = date;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date d = new Date(date);
			mDateTextView.setText(dateFormat.format(d));
		}

		if (!TextUtils.isEmpty(memo)) {
			mMemoEditText.setText(memo);
		}

	}

	/**
	 * Hides the after-save options and the use-template button, then reuses the add-credit prefill
	 * so a new template starts from the same defaults.
	 */
	private void initForAddTemplate() {
		setTitle(getString(R.string.addIncomeTemplate));
		RelativeLayout addAfterLayout = (RelativeLayout) findViewById(R.id.addAfterLayout);
		addAfterLayout.setVisibility(View.GONE);

		Button btnUseTemplate = (Button) findViewById(R.id.btnUseTemplate);
		btnUseTemplate.setVisibility(View.GONE);

		initForAddCredit();
	}

	/**
	 * Loads the Credit named by the "id" extra. With id -1 or no matching row, no field is filled.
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
				mGoodsCategroyTextView.setText(credit.category);
				mDateTextView.setText(credit.date);

				mAddressEditText.setText(credit.address);

				mMemoEditText.setText(credit.memo);
				
				mAccount = (Account) db.query(Account.class, credit.ac_type);
				mDefaultAccount = credit.ac_type;
				// The stored timestamp is kept so that saving without picking a new date leaves it
				// unchanged.
				mCreditTimeStamp = credit.credit_timestamp;
				if(mAccount != null){
					mTextViewAccount.setText(mAccount.name);
				}

				// saveToCredit in mode 3 overwrites and updates this same object.
				mCredit = credit;
			}
		}

	}

	/**
	 * Loads the Template named by the "id" extra into the form. Its credit_timestamp is not copied
	 * here, so mCreditTimeStamp keeps whatever value it had.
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
				mGoodsCategroyTextView.setText(template.category);
				mDateTextView.setText(template.date);

				mAddressEditText.setText(template.address);

				mMemoEditText.setText(template.memo);
				
				mAccount = (Account) db.query(Account.class, template.ac_type);
				mDefaultAccount = template.ac_type;
				if(mAccount != null){
					mTextViewAccount.setText(mAccount.name);
				}

				// saveToTemplate casts mCredit back to Template in mode 0, which relies on this
				// assignment.
				mCredit = template;

				if (!TextUtils.isEmpty(template.name)) {
					setTitle(getString(R.string.edit_template) + "-"
							+ template.name);
				} else {
					setTitle(getString(R.string.edit_template));
				}
			}
		}
	}

	/**
	 * Reads all fields from the views. A zero price shows a toast and returns false, so onClick
	 * runs none of its after-save steps. Otherwise it returns true. timestamp records the moment
	 * of saving, while credit_timestamp is the date the record belongs to.
	 */
	private boolean saveToCredit() {

		boolean result = true;

		DB db = DB.getInstance(this);

		String priceString = mPriceTextView.getText().toString();
		double price = Double.parseDouble(priceString);

		if (price == 0) {
			Toast.makeText(this, "帐目数值为０", Toast.LENGTH_LONG).show();
			return false;
		}

		String category = mGoodsCategroyTextView.getText()
				.toString();

		String date = mDateTextView.getText().toString();

		String address = mAddressEditText.getText().toString();

		String memo = mMemoEditText.getText().toString();

		if (mMode == 1) {
			Credit credit = new Credit();
			credit.type = mType;
			credit.price = price;
			credit.credit_timestamp = mCreditTimeStamp;
			credit.category = category;
			credit.date = date;
			credit.timestamp = System.currentTimeMillis();
			credit.address = address;
			credit.memo = memo;
			credit.ac_type = mDefaultAccount;

			mCredit = credit;

			db.addCredit(credit);

			// Only income stores its category. initForAddCredit reads this key only when mType is
			// 0.
			if (mType == 0) {
				Utility.saveToSharedPrefrence(this, "lastIncomeCategory",
						category);
			}
			// The chosen account becomes the default for the next new record.
			Utility.saveToSharedPrefrence(this, "defaultAccount", mDefaultAccount);
		} else if (mMode == 3) {

			mCredit.type = mType;
			mCredit.price = price;
			mCredit.credit_timestamp = mCreditTimeStamp;
			mCredit.category = category;
			mCredit.date = date;
			mCredit.timestamp = System.currentTimeMillis();
			mCredit.address = address;
			mCredit.memo = memo;
			mCredit.ac_type = mDefaultAccount;
			db.updateCredit(mCredit);
		}

		return result;
	}

	/**
	 * Always returns false, even after a successful save, so onClick skips both the template
	 * dialog and checkShare after saving a template. Mode 0 finishes the activity here itself. An
	 * empty category shows a toast and saves nothing.
	 */
	private boolean saveToTemplate() {
		boolean result = false;

		String goodsCategory = mGoodsCategroyTextView.getText()
				.toString();
		if (TextUtils.isEmpty(goodsCategory)) {
			Toast.makeText(this, "类别不能为空", Toast.LENGTH_LONG).show();
		} else {

			DB db = DB.getInstance(this);

			String priceString = mPriceTextView.getText().toString();
			double price = Double.parseDouble(priceString);

			if (price == 0) {
				Toast.makeText(this, "帐目数值为０", Toast.LENGTH_LONG).show();
				return false;
			}

			String category = mGoodsCategroyTextView.getText()
					.toString();

			String date = mDateTextView.getText().toString();

			String address = mAddressEditText.getText().toString();

			String memo = mMemoEditText.getText().toString();

			if (mMode == 2) {
				// Mode 2 starts from a fresh Template, so the assignments below go onto it and not
				// onto any earlier mCredit.
				mCredit = new Template();
			}

			mCredit.type = mType;
			mCredit.price = price;
			mCredit.category = category;
			mCredit.date = date;
			mCredit.credit_timestamp = mCreditTimeStamp;
			mCredit.timestamp = System.currentTimeMillis();
			mCredit.address = address;
			mCredit.memo = memo;
			mCredit.ac_type = mDefaultAccount;

			if (mMode == 2) {
				// In add-template mode the filled object is handed to showSaveTemplateDialog, and
				// nothing is written to the database here.
				showSaveTemplateDialog();
			} else {

				Template template = (Template) mCredit;

				// The existing row is found by template name: if it exists, it is updated; if not,
				// it is inserted. A -1 return from addTemplate shows a toast.
				if (db.hasTemplate(template.name)) {
					db.updateTemplate(template);
				} else {

					if (db.addTemplate(template) == -1) {
						Toast.makeText(this, "模板保存失败,己存在此模板",
								Toast.LENGTH_SHORT).show();
					}
				}
				this.finish();
			}
		}

		return result;
	}

	/**
	 * Any mode other than 0 to 3 saves nothing and returns false.
	 */
	private boolean checkAndSave() {
		if (mMode == 1 || mMode == 3) {
			return saveToCredit();
		} else if (mMode == 0 || mMode == 2) {
			return saveToTemplate();
		}

		return false;

	}

	/**
	 * When "next" is checked, init() resets the form first. In add-credit mode, a checked share
	 * box opens a chooser with text that includes the price, then finishes unless "next" is
	 * checked. With neither box checked it finishes. With only "next" checked it clears both boxes
	 * and stays open. Every other mode finishes.
	 */
	@Override
	protected void checkShare() {
		CheckBox checkBoxNext = (CheckBox) findViewById(R.id.checkBoxNext);
		CheckBox checkBoxShare = (CheckBox) findViewById(R.id.checkBoxShare);

		boolean checked = checkBoxNext.isChecked();
		if (checked) {
			init();
		}

		if (mMode == 1) {
			if (checkBoxShare.isChecked()) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						String.format("#我的账本#我增加了%s收入f块......！",
								mPriceTextView.getText()));
				startActivity(Intent.createChooser(sendIntent, getTitle()));
				if (!checked) {
					finish();
				}
			} else if (!checked) {
				finish();
			} else {
				checkBoxNext.setChecked(false);
				checkBoxShare.setChecked(false);
			}
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The superclass handler runs first for its own views; ids not listed below fall to the
		// default case and do nothing here.
		super.onClick(v);

		int id = v.getId();

		switch (id) {
		case R.id.btnLocat:

			Intent addressIntent = new Intent(this, AddressActivity.class);
			startActivityForResult(addressIntent, 6);

			break;

		case R.id.priceTextView:
			Intent priceIntent = new Intent(this, NumberKeybordActivity.class);

			// The current price text is passed so the keypad can start from it; the new value
			// comes back under request code 1.
			priceIntent.putExtra("price", mPriceTextView.getText());

			startActivityForResult(priceIntent, 1);
			break;

		case R.id.btnSelectGoods:
			if (mType == 0) {
				Intent selectGoodsCategory = new Intent(this,
						IncomeGoodsCategoryActivity.class);
				selectGoodsCategory.putExtra("type", true);

				startActivityForResult(selectGoodsCategory, 0);
			} else {
				Intent selectGoodsCategory = new Intent(this,
						SpendGoodsCategoryActivity.class);
				selectGoodsCategory.putExtra("type", true);
				selectGoodsCategory.putExtra("isIncome", false);

				startActivityForResult(selectGoodsCategory, 2);
			}

			break;

		case R.id.btnSelectGoodsCategory:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			DB db = DB.getInstance(this);

			// Lists the categories for the current mType. The dialog has no preselection (-1), and
			// a pick closes it and writes the name into the category field.
			final ArrayList<GoodsCategory> list = db.getGoodsCategories(mType);

			final String[] categoryStrings = new String[list.size()];

			for (int index = 0; index < categoryStrings.length; ++index) {
				categoryStrings[index] = list.get(index).name;
			}

			builder.setSingleChoiceItems(categoryStrings, -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							mGoodsCategroyTextView
									.setText(categoryStrings[which]);
						}
					});

			AlertDialog dialog = builder.create();

			dialog.show();
			break;

		case R.id.btnSelectDate:
		case R.id.buttonSelectDate:

			// The picker always opens on today's date, not on the date currently shown.
			Calendar calendar = Calendar.getInstance();

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// This deprecated Date constructor takes the year as an offset from 1900 and a
					// zero-based month, giving local midnight of the picked day; month index 2 and
					// day 5 show as "<year>-3-5".
					Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
					
					mCreditTimeStamp = date.getTime();

					TextView txtTextView = (TextView) findViewById(R.id.dateTimeTextView);
					String text = String.format("%d-%d-%d", year,
							monthOfYear + 1, dayOfMonth);
					txtTextView.setText(text);
				}
			};
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					callBack, year, month, day);

			datePickerDialog.show();
			break;
		case R.id.btnUseTemplate:

			Intent templateIntent = new Intent(this, TemplateActivity.class);
			// The template list is always opened with type 0 and MODE_SELECT. Its pick returns
			// under request code 7.
			templateIntent.putExtra("type", 0);
			templateIntent.putExtra("mode", TemplateActivity.MODE_SELECT);
			startActivityForResult(templateIntent, 7);
			break;
		case R.id.btnSave:
			if(checkAndSave()) {
				
				// checkAndSaveAddCount is deferred 100 ms through mHandler, after the rest of this
				// branch has run.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						checkAndSaveAddCount();
					}
				}, 100);
				
				CheckBox isSaveToTemplate = (CheckBox) findViewById(R.id.checkBoxSaveTemplate);
				// The save-as-template dialog is offered only for income and spend types (0 and
				// 1); in that case the dialog takes the place of checkShare.
				if (isSaveToTemplate.isChecked()
						&& (mType == 0 || mType == 1)) {
					showSaveTemplateDialog();
				} else {
					checkShare();
				}
			}
			
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no data Intent changes nothing. The branches are tested in order, so
		// request code 1 is handled before the others.
		if (data == null) {
			return;
		}
		if (requestCode == 1 && data != null) {
			double result = data.getDoubleExtra("data", 0);
			mPriceTextView.setText(String.valueOf(result));
		} else if (resultCode == 6 && data != null) {
			// mIsFromSelect records that the address came from the picker and not from the
			// location lookup.
			mIsFromSelect = true;
			String address = data.getStringExtra("address");
			mAddressEditText.setText(address);
		} else if(requestCode == 7) {
			// Applies the chosen template's price, category, address and memo. Date, account and
			// timestamp stay as they were.
			int selectedTemplate = data.getIntExtra("id", -1);
			if (selectedTemplate != -1) {
				DB db = DB.getInstance(this);
				Template template = (Template) db.query(Template.class,
						selectedTemplate);
				if (template != null) {
					mPriceTextView.setText(String.valueOf(template.price));
					mGoodsCategroyTextView
							.setText(template.category);

					mAddressEditText.setText(template.address);

					mMemoEditText.setText(template.memo);

				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map manager is released on a separate thread, so onDestroy does not wait for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				LocationHelper.getInstance(AddIncomeCreditActivity.this)
						.destroyBMapManager();

			}
		}).start();

		// Only launches carrying the "fromWidget" extra ask WidgetProvider to update the
		// home-screen widget.
		if (getIntent().getBooleanExtra("fromWidget", false)) {
			Log.d("AddIncomeCreditActivity", "fromWidget");
			WidgetProvider.updateWidget(this);
		}

		super.onDestroy();
	}

}
