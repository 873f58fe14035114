/*
 * Runs the settings screen, where each row is a SettingButton whose check state and description
 * mirror a stored setting. Settings live in two stores: DB settings hold sync, backup, reminder,
 * week and month start, wizard and boot-start values, and shared preferences read through Utility
 * hold the password flag, sync account, auto-locate and budget reminder. onResume posts
 * onResumeRunnable, which reads both stores and redraws the rows. onClick routes each tap by view
 * id to a handler that writes the store, updates the row, and sometimes opens a dialog or starts
 * AccountService. After every tap on a SettingButton, its title and resulting check state are
 * reported through Feedback.
 */
package org.soltador.accountrecorder.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.soltador.accountrecorder.AccountService;
import org.soltador.accountrecorder.Config;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.lock.ChooseLockPattern;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.widget.SettingButton;
import org.soltador.utils.Feedback;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	/**
	 * Rows of the settings layout. onCreate looks them up, the handlers and onResumeRunnable write
	 * their check state and description, and onDestroy clears them.
	 */
	SettingButton mBtnSetPwd;
	SettingButton mBtnSync;
	SettingButton mBtnAutoBackup;
	SettingButton mBtnAutoRemind;
	SettingButton mBtnCheckUpdate;
	SettingButton mBtnWeekStartConfig;
	SettingButton mBtnMonthStartConfig;
	SettingButton mBtnOpenWizard;
	SettingButton mBtnBootStartService;
	SettingButton mBtnAutoLocate;
	SettingButton mBtnBudgetRemind;

	/**
	 * Copy of the need_pwd preference, loaded in onCreate and reloaded on every resume.
	 */
	boolean mIsSettingPasswordChecked = false;

	/**
	 * Shared DB instance used for most settings reads and writes; cleared in onDestroy.
	 */
	DB mDB;
	/**
	 * Created with no looper argument while the activity is constructed, so it posts to the main
	 * thread, where the runnable can touch views.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		setTitle("设置");
		mDB = DB.getInstance(SettingActivity.this);

		// The password row starts from the need_pwd preference and is off when the preference is
		// absent.
		mIsSettingPasswordChecked = Utility.getSharedPrefrenceBooleanValue(
				this, "need_pwd", false);
		mBtnSetPwd = (SettingButton) findViewById(R.id.btnSetPwd);
		mBtnSetPwd.setTitle(getString(R.string.settedPassword));
		mBtnSetPwd.setOnCheckedChangeListener(this);
		mBtnSetPwd.setChecked(mIsSettingPasswordChecked);
		mBtnSetPwd.setOnClickListener(this);

		mBtnSync = (SettingButton) findViewById(R.id.btnSync);
		mBtnSync.setTitle(getString(R.string.openSync));
		mBtnSync.setOnCheckedChangeListener(this);
		mBtnSync.setOnClickListener(this);

		mBtnAutoBackup = (SettingButton) findViewById(R.id.btnAutoBackup);
		mBtnAutoBackup.setTitle(getString(R.string.autoBackup));
		mBtnAutoBackup.setOnClickListener(this);

		mBtnAutoRemind = (SettingButton) findViewById(R.id.btnAutoRemind);
		mBtnAutoRemind.setTitle(getString(R.string.autoRemind));
		mBtnAutoRemind.setOnClickListener(this);

		mBtnCheckUpdate = (SettingButton) findViewById(R.id.btnCheckUpdate);
		mBtnCheckUpdate.setTitle(getString(R.string.checkUpdate));
		mBtnCheckUpdate.setOnClickListener(this);
		// This row shows no toggle; its description carries the installed version name, filled in
		// on resume.
		mBtnCheckUpdate.setShowCheckButton(false);

		mBtnWeekStartConfig = (SettingButton) findViewById(R.id.weekStartConfig);
		mBtnWeekStartConfig.setTitle("每周起始日");
		mBtnWeekStartConfig.setOnClickListener(this);
		mBtnWeekStartConfig.setShowCheckButton(false);

		mBtnMonthStartConfig = (SettingButton) findViewById(R.id.monthStartConfig);
		mBtnMonthStartConfig.setTitle("每月起始日");
		mBtnMonthStartConfig.setOnClickListener(this);
		mBtnMonthStartConfig.setShowCheckButton(false);

		mBtnOpenWizard = (SettingButton) findViewById(R.id.btnOpenWizard);
		mBtnOpenWizard.setTitle(getString(R.string.addCreditWizard));
		mBtnOpenWizard.setOnClickListener(this);

		mBtnBootStartService = (SettingButton) findViewById(R.id.btnBootStartService);
		mBtnBootStartService.setTitle(getString(R.string.bootStartService));
		mBtnBootStartService.setOnClickListener(this);

		mBtnAutoLocate = (SettingButton) findViewById(R.id.btnAutoLocate);
		mBtnAutoLocate.setTitle(getString(R.string.autoLocate));
		mBtnAutoLocate.setOnClickListener(this);

		mBtnBudgetRemind = (SettingButton) findViewById(R.id.btnBudgetRemind);
		mBtnBudgetRemind.setTitle(getString(R.string.budget_remind));
		mBtnBudgetRemind.setOnClickListener(this);

		SettingButton btnAbout = (SettingButton) findViewById(R.id.btnAbout);
		btnAbout.setTitle(getString(R.string.about));
		btnAbout.setOnClickListener(this);
		btnAbout.setShowCheckButton(false);

		Button btnAboutCredit = (Button) findViewById(R.id.btnAboutCredit);
		btnAboutCredit.setOnClickListener(this);

		Button btnShareApp = (Button) findViewById(R.id.btnShareApp);
		btnShareApp.setOnClickListener(this);

		checkAd();
		// The listener is registered globally on the update agent, so results of the manual check
		// started in onClick arrive here and become the update dialog or one of two toasts.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
							updateInfo);
					break;
				case 1: // has no update
					Toast.makeText(SettingActivity.this, "己是最新版本！", Toast.LENGTH_SHORT)
							.show();
					break;
				case 2: // none wifi
					Toast.makeText(SettingActivity.this, "请在WIFI连接下更新",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.btnSetPwd: {
			if (isChecked) {
				mBtnSetPwd.setDesc("己设置密码");
			} else {
				mBtnSetPwd.setDesc("未设置密码");
			}
			break;
		}

		// The account name is shown only when the row is on and a non-empty sync_accout is stored;
		// an empty account or an unchecked row clears the description.
		case R.id.btnSync: {
			String syncAccount = Utility.getSharedPrefrenceStringValue(this,
					"sync_accout", "");
			if (isChecked && !TextUtils.isEmpty(syncAccount)) {
				if (isChecked) {
					mBtnSync.setDesc(syncAccount);
				}
			} else {
				mBtnSync.setDesc("");
			}
			break;
		}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Redraws every row from storage. A single catch wraps all the reads, so an exception in any
	 * read skips every row after it and is only logged.
	 */
	private Runnable onResumeRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				boolean need_pwd = Utility.getSharedPrefrenceBooleanValue(
						SettingActivity.this, "need_pwd", false);
				mIsSettingPasswordChecked = need_pwd;
				mBtnSetPwd.setChecked(mIsSettingPasswordChecked);


				// Disabled sync shows the open title and an empty description. Enabled sync shows
				// the close title, and the description depends on sync_type: 0 shows the stored
				// account, 1 shows a fixed bound-drive text, and any other value leaves the
				// description untouched.
				boolean isSyncEnabled = mDB.getBooleanSetting("sync_enabled");
				if(!isSyncEnabled) {
					mDB.updateSetting("sync_enabled", "0");
					mBtnSync.setTitle(getResources().getString(R.string.openSync));
					mBtnSync.setChecked(false);
					mBtnSync.setDesc("");
				} else {
					String account = Utility.getSharedPrefrenceStringValue(SettingActivity.this, "sync_accout", "");
					mBtnSync.setTitle(getResources().getString(R.string.closeSync));
					mBtnSync.setChecked(true);
					int syncType = mDB.getIntSetting("sync_type");
					if(syncType == 0) {
						mBtnSync.setDesc(account);
					} else if(syncType == 1){
						mBtnSync.setDesc("己绑定新浪微盘");
					}
				}

				DB db = DB.getInstance(SettingActivity.this);
				// Auto backup counts as on only when the stored string is exactly "1". A null,
				// empty or other value unchecks the row and leaves its description as it was.
				String autoBackup = db.getSetting("alarm_backup_enabled");
				if (TextUtils.isEmpty(autoBackup) || !autoBackup.equals("1")) {
					mBtnAutoBackup.setChecked(false);
				} else {
					mBtnAutoBackup.setChecked(true);
					String backupTime = db.getSetting("alarm_backup_time");
					mBtnAutoBackup.setDesc("每天 " + backupTime);
				}

				// Both -1 and DB.DEFAULT_INT_VALUE, which stands for an unset value, mean never.
				// The values 1, 3 and 7 map to one day, three days and one week. Any other value
				// checks the row without changing its text.
				int autoRemind = db.getIntSetting("auto_remind");
				if (autoRemind == -1 || autoRemind == DB.DEFAULT_INT_VALUE) {
					mBtnAutoRemind.setChecked(false);
					mBtnAutoRemind.setDesc("从不");
				} else {
					mBtnAutoRemind.setChecked(true);
					if(autoRemind == 1) {
						mBtnAutoRemind.setDesc("一天");
					} else if(autoRemind == 3) {
						mBtnAutoRemind.setDesc("三天");
					} else if(autoRemind == 7) {
						mBtnAutoRemind.setDesc("一周");
					}
				}

				// The current static values in Utility serve as defaults when nothing is stored,
				// so an unset setting keeps whatever Utility already holds.
				int weekStartDate = mDB.getIntSetting("week_start_date", Utility.WEEK_START_DATE);
				setWeekStartDateDesc(weekStartDate);
				int monthStartDate = mDB.getIntSetting("month_start_date", Utility.MONTH_START_DATE);
				setMonthStartDateDesc(monthStartDate);
				boolean isOpenWizard = mDB.getBooleanSetting("add_credit_widzard", false);
				if(isOpenWizard) {
					mBtnOpenWizard.setDesc(getString(R.string.opened));
				} else {
					mBtnOpenWizard.setDesc(getString(R.string.closed));
				}
				mBtnOpenWizard.setChecked(isOpenWizard);

				// Boot start defaults to on when no value is stored. Auto-locate and the budget
				// reminder below also default to on.
				boolean isBootStartService = mDB.getBooleanSetting("boot_start_service", true);
				if(isBootStartService) {
					mBtnBootStartService.setDesc(getString(R.string.opened));
				} else {
					mBtnBootStartService.setDesc(getString(R.string.closed));
				}
				mBtnBootStartService.setChecked(isBootStartService);


				// For example, versionName "2.1" becomes "当前版本：2.1". A missing package only logs
				// the error and leaves the description unchanged.
				PackageManager packageManager = getPackageManager();
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
					String appVersion = packageInfo.versionName;
					mBtnCheckUpdate.setDesc("当前版本：" + appVersion);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				boolean autoLocate =  Utility.getSharedPrefrenceBooleanValue(SettingActivity.this, "auto_locate", true);
				if(autoLocate) {
					mBtnAutoLocate.setChecked(true);
				} else {
					mBtnAutoLocate.setChecked(false);
				}

				boolean overBudgetRemind = Utility.getSharedPrefrenceBooleanValue(SettingActivity.this, "over_budget", true);
				mBtnBudgetRemind.setChecked(overBudgetRemind);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	
	@Override
	protected void onResume() {
		super.onResume();
		// The redraw runs 50 ms after resume, not inside onResume, and it runs again on every
		// return to this screen, such as after the lock or login screens close.
		mHandler.postDelayed(onResumeRunnable, 50);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDB = null;
		mBtnAutoBackup = null;
		mBtnAutoLocate = null;
		mBtnAutoRemind = null;
		mBtnBootStartService = null;
		mBtnCheckUpdate = null;
		mBtnOpenWizard = null;
		mBtnSetPwd = null;
		mBtnSync = null;
		mBtnWeekStartConfig = null;
		mBtnBudgetRemind = null;
		// The posted runnable is removed before its reference is cleared, because removeCallbacks
		// matches by reference and the runnable touches rows that are now null.
		mHandler.removeCallbacks(onResumeRunnable);
		onResumeRunnable  = null;

	}

	/**
	 * Only Calendar.SUNDAY (1), MONDAY (2) and SATURDAY (7) have labels. Any other value leaves
	 * the row's description unchanged.
	 */
	private void setWeekStartDateDesc(int weekStartDate) {
		if(weekStartDate == Calendar.SUNDAY) {
			mBtnWeekStartConfig.setDesc("周日");
		} else if(weekStartDate == Calendar.MONDAY) {
			mBtnWeekStartConfig.setDesc("周一");
		} else if(weekStartDate == Calendar.SATURDAY) {
			mBtnWeekStartConfig.setDesc("周六");
		}
	}

	/**
	 * For example, 15 becomes "15号".
	 */
	private void setMonthStartDateDesc(int monthStartDate) {
		mBtnMonthStartConfig.setDesc(monthStartDate + "号");
	}
	
	/**
	 * Marks backup enabled and stores the time only when it is non-empty, so an empty time keeps
	 * the previously stored one.
	 */
	private void setBackupTime(DB db, String backupTime, String defaultTime) {
		db.updateSetting("alarm_backup_enabled", "1");
		if (!TextUtils.isEmpty(backupTime))
			db.updateSetting("alarm_backup_time", backupTime);
	}

	/**
	 * Reads the row's state after the tap. If the row is on, an hour picker opens: choosing an
	 * hour stores it and starts AccountService with auto_backup true, while cancelling turns
	 * backup off and sends false. If the row is off, backup is disabled at once and AccountService
	 * receives false.
	 */
	private void onClickAutoBackup() {
		final DB db = DB.getInstance(SettingActivity.this);

		boolean isChecked = mBtnAutoBackup.isChecked();
		if (isChecked) {
			// Builds the 24 hour labels "0:00" through "23:00"; index 7 gives "7:00".
			String[] autoBackupTimes = new String[24];
			for (int i = 0; i < autoBackupTimes.length; i++) {
				autoBackupTimes[i] = String.valueOf(i) + ":00";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 23:00 is preselected. The chosen index is the hour, so picking 9 stores "9:00" and
			// shows "每天9:00".
			builder.setSingleChoiceItems(autoBackupTimes, 23,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							String backupTime = String.valueOf(arg1) + ":00";
							String defaultTime = getResources().getString(
									R.string.backup_time);
							setBackupTime(db, backupTime, defaultTime);
							Intent intent = new Intent(SettingActivity.this,
									AccountService.class);
							intent.setAction("action_auto_backup");
							intent.putExtra("auto_backup", true);
							startService(intent);

							mBtnAutoBackup.setChecked(true);
							mBtnAutoBackup.setDesc("每天" + backupTime);
							arg0.dismiss();
						}
					});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					db.updateSetting("alarm_backup_enabled", "0");
					mBtnAutoBackup.setChecked(false);
					Intent intent = new Intent(SettingActivity.this,
							AccountService.class);
					intent.setAction("action_auto_backup");
					intent.putExtra("auto_backup", false);
					startService(intent);

					mBtnAutoBackup.setDesc("");
				}
			});
			builder.show();

		} else {
			mBtnAutoBackup.setDesc("");
			db.updateSetting("alarm_backup_enabled", "0");
			Intent intent = new Intent(SettingActivity.this,
					AccountService.class);
			intent.setAction("action_auto_backup");
			intent.putExtra("auto_backup", false);
			startService(intent);
		}
	}
	
	/**
	 * The picker opens only when the row is now on and no period is stored, meaning -1 or unset.
	 * Every other case writes -1 and unchecks the row, including a tap while a period is already
	 * stored.
	 */
	private void onAutoRemind() {
		int autoRemind = mDB.getIntSetting("auto_remind");
		boolean isChecked = mBtnAutoRemind.isChecked();
		if (isChecked && (autoRemind == -1 || autoRemind == DB.DEFAULT_INT_VALUE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] items = { "一天未记账", "三天未记账", "一周未记账", "从不" };

			// The list index maps to days as 0→1, 1→3 and 2→7. Index 3, which is preselected,
			// means never: it stores -1 and unchecks the row.
			builder.setSingleChoiceItems(items, 3,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							switch (arg1){
							case 0:
								mBtnAutoRemind.setDesc("一天");
								mDB.updateSetting("auto_remind", "1");								
								break;
							case 1:
								mBtnAutoRemind.setDesc("三天");
								mDB.updateSetting("auto_remind", "3");								
								break;
							case 2:
								mBtnAutoRemind.setDesc("一周");
								mDB.updateSetting("auto_remind", "7");								
								break;
							case 3:
								mBtnAutoRemind.setChecked(false);
								mBtnAutoRemind.setDesc("从不");
								mDB.updateSetting("auto_remind", "-1");								
								break;
							}
							arg0.dismiss();
						}
					});
			
			// Dismissing the picker without a choice counts as never.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					mBtnAutoRemind.setDesc("从不");
					mDB.updateSetting("auto_remind", "-1");
					mBtnAutoRemind.setChecked(false);					
				}
			});
			
			builder.show();
		} else {
			mBtnAutoRemind.setDesc("从不");
			mDB.updateSetting("auto_remind", "-1");
			mBtnAutoRemind.setChecked(false);
		}
	}

	/**
	 * Writes both the static Utility.WEEK_START_DATE and the DB setting, so code that reads either
	 * one sees the new start day. setDataChanged then signals the change through the DB. Choosing
	 * Monday, for example, stores "2".
	 */
	private void onWeekStartDate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle("设置每周起始日");
		builder.setItems(new String[] {"周日", "周一", "周六"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
				case 0:
					Utility.WEEK_START_DATE = Calendar.SUNDAY;
					mDB.updateSetting("week_start_date", String.valueOf(Utility.WEEK_START_DATE));
					break;
				case 1:
					Utility.WEEK_START_DATE = Calendar.MONDAY;
					mDB.updateSetting("week_start_date",  String.valueOf(Utility.WEEK_START_DATE));
					break;
				case 2:
					Utility.WEEK_START_DATE = Calendar.SATURDAY;
					mDB.updateSetting("week_start_date",  String.valueOf(Utility.WEEK_START_DATE));
					break;
				}
				setWeekStartDateDesc(Utility.WEEK_START_DATE);
				mDB.setDataChanged();
			}
		});
		builder.show();
	}

	/**
	 * Offers days 1 through 28 only; list index i becomes day i+1, so index 14 stores "15". Like
	 * the week setting, it updates both the Utility static and the DB, then calls setDataChanged.
	 */
	private void onMonthStartDate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setTitle("设置每月起始日");
		builder.setItems(new String[] {"1号", "2号", "3号", "4号", "5号", "6号", "7号",
									   "8号","9号", "10号", "11号", "12号", "13号", "14号",
									   "15号","16号", "17号", "18号", "19号", "20号", "21号",
									   "22号","23号", "24号", "25号", "26号", "27号", "28号"},
        			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Utility.MONTH_START_DATE = i+1;
				mDB.updateSetting("month_start_date",  String.valueOf(Utility.MONTH_START_DATE));
				setMonthStartDateDesc(Utility.MONTH_START_DATE);
				mDB.setDataChanged();
			}
		});
		builder.show();
	}
	
	/**
	 * When the stored value is off, it is turned on with no prompt. When it is on, a confirmation
	 * appears: confirming stores "0", the negative button does nothing, and cancelling inverts the
	 * row's toggle while the stored value is still on.
	 */
	private void onBootStartService() {
		boolean v = mDB.getBooleanSetting("boot_start_service", true);
		if(!v) {
			mDB.updateSetting("boot_start_service", "1");
			mBtnBootStartService.setDesc(getString(R.string.opened));
			mBtnBootStartService.setChecked(true);
		} else {
			org.soltador.accountrecorder.widget.AlertDialog.Builder alertDialog = new org.soltador.accountrecorder.widget.AlertDialog.Builder(this);
			alertDialog.setTitle("温馨提示");
			alertDialog.setMessage("取消会导致重启机器后不自动备份或记账提醒");
			alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mDB.updateSetting("boot_start_service", "0");
					mBtnBootStartService.setDesc(getString(R.string.closed));
					mBtnBootStartService.setChecked(false);
				}
			});
			alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			alertDialog.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					boolean v = mDB.getBooleanSetting("boot_start_service", true);
					if(v) {
						mBtnBootStartService.setChecked(!mBtnBootStartService.isChecked());
					}
				}
			});
			alertDialog.show();
		}

	}

	/**
	 * When the tap has left the row unchecked, a confirmation decides the stored value: yes saves
	 * false, no re-checks the row and saves true, and cancel restores the row from the saved
	 * preference. When the row is checked, true is saved directly.
	 */
	private void onAutoLocate() {
		if(!mBtnAutoLocate.isChecked()) {
			org.soltador.accountrecorder.widget.AlertDialog.Builder alertDialog = new org.soltador.accountrecorder.widget.AlertDialog.Builder(this);
			alertDialog.setTitle("温馨提示");
			alertDialog.setMessage("是否要取消自动获取地址?取消后在进入记账界面时将不再自动填充地址！");
			alertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mBtnAutoLocate.setChecked(false);
					Utility.saveToSharedPrefrence(SettingActivity.this, "auto_locate", false);
				}
			});
			alertDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mBtnAutoLocate.setChecked(true);
					Utility.saveToSharedPrefrence(SettingActivity.this, "auto_locate", true);
				}
			});
			alertDialog.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					boolean v =  Utility.getSharedPrefrenceBooleanValue(SettingActivity.this, "auto_locate", true);
					if(v) {
						mBtnAutoLocate.setChecked(true);
					} else {
						mBtnAutoLocate.setChecked(false);
					}
				}
			});
			alertDialog.show();
		} else {
			Utility.saveToSharedPrefrence(SettingActivity.this, "auto_locate", true);
		}
	}

	/**
	 * Flips the stored preference, not the row's state, then sets the row to match; a stored true
	 * becomes false and the row unchecks.
	 */
	private void onBudgetRemind() {
		boolean overBudgetRemind = Utility.getSharedPrefrenceBooleanValue(SettingActivity.this, "over_budget", true);
		Utility.saveToSharedPrefrence(SettingActivity.this, "over_budget", !overBudgetRemind);
		mBtnBudgetRemind.setChecked(!overBudgetRemind);
	}

	/**
	 * Shares a fixed text along with a QR code image. The image is written to qrcode.png in the
	 * app's external files directory, replacing any earlier file. If the bitmap fails to decode or
	 * there is no external directory, the path stays empty and no image is written.
	 */
	private void onShare() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享"); 
		intent.putExtra(Intent.EXTRA_TEXT, "推荐示例工作室的我的账本，界面简洁大方又实用!http://app.example");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qrcode);
		String path = "";
		if(bitmap != null && getExternalFilesDir(null) != null) {
			File dir = getExternalFilesDir(null);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir.getAbsolutePath() + "/qrcode.png");
			if(file.exists()) {
				file.delete();
			}
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file));
				// Compresses the bitmap as JPEG at quality 80. A write failure is only logged, and
				// the stream is always closed in finally.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Utility.closeQuietly(bos);
			}
			// The bitmap is no longer needed once written, so its pixel memory is freed right
			// away.
			bitmap.recycle();
			path = file.getAbsolutePath();
		}
		Uri uri = Uri.fromFile(new File(path));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, getTitle()));		
	}
	/**
	 * Dispatches by view id. Every case ends with break, which leaves only the switch, so the
	 * feedback report at the end runs for every tap, including the early break in the sync case.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSetPwd: {
				// need_fix_pwd is cleared before the lock-pattern screen opens. Both branches open
				// the same screen, and the password row is redrawn from need_pwd when this
				// activity resumes.
				Utility.saveToSharedPrefrence(this,
						"need_fix_pwd", false);
				if (mBtnSetPwd.isChecked()) {
					Intent intent = new Intent(SettingActivity.this,
							ChooseLockPattern.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SettingActivity.this,
							ChooseLockPattern.class);
					startActivity(intent);
				}
				break;
			}

			case R.id.btnSync: {

				Config config = Config.getIntance(this);
				// On builds without sync, an explanation dialog appears whose positive button
				// opens the update_url page, and the row is forced off.
				if(!config.isSyncEnabled()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("提示");
					String message = String.format("该版本未提供同步功能，如果要使用同步功能，请去其他市场下载或去%s下载", getString(R.string.update_url));
					builder.setMessage(message);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Uri url = Uri.parse(getString(R.string.update_url));
							Intent it = new Intent(Intent.ACTION_VIEW, url);
							startActivity(it);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
					builder.show();
					mBtnSync.setChecked(false);
					break;
				}


				SharedPreferences sharedPreferences = getSharedPreferences(
						"setting", MODE_PRIVATE);
				boolean isChecked = mBtnSync.isChecked();
				// Turning sync on only opens the login screen and sets the close title.
				// sync_enabled is not written here, and the resume redraw later shows whatever the
				// DB holds.
				if (isChecked) {
					mBtnSync.setTitle(getResources().getString(R.string.closeSync));
					Intent intent = new Intent(SettingActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					// Turning sync off clears the description, the DB flag and the stored account
					// in the "setting" preferences. It then resets the sync engine, resets the
					// current source's settings when one exists, and closes the engine.
					mBtnSync.setDesc("");
					mDB.updateSetting("sync_enabled", "0");
					mBtnSync.setTitle(getResources().getString(R.string.openSync));
					sharedPreferences.edit().putString("sync_accout", "").commit();
					Sync sync = Sync.getInstance(this);
					ISyncSource syncSource = sync.getSyncSource();
					sync.reset();
					if(syncSource != null) {
						syncSource.resetSetting(true);
					}
					sync.close();
				}
				break;
			}

			case R.id.btnAutoBackup:
				onClickAutoBackup();
				break;

			case R.id.btnAutoRemind:
				onAutoRemind();
				break;

			case R.id.btnCheckUpdate:
				// A manual check allows updating on any network; the result reaches the listener
				// registered in onCreate.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(this);
				break;

			case R.id.weekStartConfig:
				onWeekStartDate();
				break;

			case R.id.monthStartConfig:
				onMonthStartDate();
				break;

			case R.id.btnOpenWizard:
				// Flips the stored wizard flag and updates only the description. The check state
				// is whatever the tap left, and the next resume syncs it with the DB.
				boolean isOpenWizard = mDB.getBooleanSetting("add_credit_widzard", false);
				if(isOpenWizard) {
					mDB.updateSetting("add_credit_widzard", "0");
					mBtnOpenWizard.setDesc("己关闭");
				} else {
					mDB.updateSetting("add_credit_widzard", "1");
					mBtnOpenWizard.setDesc("己打开");
				}
				break;

			case R.id.btnBootStartService:
				onBootStartService();
				break;
			case R.id.btnAutoLocate:
				onAutoLocate();
				break;
			case R.id.btnBudgetRemind:
				onBudgetRemind();
				break;
			case R.id.btnShareApp:
				onShare();
				break;

			case R.id.btnAbout:
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
				break;

			case R.id.btnAboutCredit:
				Intent intent2 = new Intent(this, AboutCreditActivity.class);
				startActivity(intent2);
				break;
		}

		// Reports the row's title and its check state after the tap, 1 for on and 0 for off. The
		// plain buttons for sharing and credit info are not SettingButtons, so they are not
		// reported.
		if(v instanceof SettingButton) {
			SettingButton button = (SettingButton) v;
			int i = button.isChecked() ? 1 : 0;
			Feedback.feedbackonItemChecked(this, button.getTitle(), i);
		}
	}
}
