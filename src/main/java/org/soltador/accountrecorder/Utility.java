/*
 * Static helpers for an accounting app: period boundaries and day, week and month income and
 * spending totals built from credits read through DB, scheduled backups with notifications and a
 * background sync, alarms for reminder events, screenshots, wrappers over one SharedPreferences
 * file, month groupings for list entries, and a points ledger kept as a text file on external
 * storage. The mutable statics WEEK_START_DATE and MONTH_START_DATE are read on each call by the
 * statistics and timestamp-based month helpers, so they must hold the wanted values before those
 * calls. checkOverBudget ties several pieces together by calling buildMonthEntrys,
 * doStatisticsByDate and addMessage in turn.
 */
package org.soltador.accountrecorder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Budget;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.messagecenter.Message;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.ui.BillsDetailActivity;
import org.soltador.accountrecorder.ui.BudgetManagerActivity;
import org.soltador.accountrecorder.ui.LoginActivity;
import org.soltador.accountrecorder.ui.MyExpandableListAdapter.Entry;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.oauth.HttpClient;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.oauth.Response;
import org.soltador.utils.BackgroundThread;
import org.soltador.utils.FileUtils;
import org.json.JSONObject;

/**
 * Has only static members; DEBUG, WEEK_START_DATE, MONTH_START_DATE and COLORS are process-wide
 * state shared by every caller.
 */
public class Utility {
	
	/**
	 * Credit type codes. The totals treat TYPE_INCOME and TYPE_BORROW as money in and TYPE_SPEND
	 * and TYPE_RETURN as money out; TYPE_GROUP_SPEND is added to spending by doStatisticsByDate
	 * but changes nothing in doStatistics. checkBorrowReturnEvents tests BorrowReturn.type against
	 * the literals 3 and 4, which equal TYPE_BORROW and TYPE_RETURN.
	 */
	public static final int TYPE_INCOME = 0;
	public static final int TYPE_SPEND = 1;
	public static final int TYPE_GROUP_SPEND = 2;
	public static final int TYPE_BORROW = 3;
	public static final int TYPE_RETURN = 4;
	
	/**
	 * Content URIs of the platform calendar provider's calendars, events and reminders tables.
	 */
	public static final String CALENDAR_URL = "content://com.android.calendar/calendars"; 
	
	public static final String CALENDAR_EVENT_URL = "content://com.android.calendar/events";
	
	public static final String CALENDAR_REMIND_URL = "content://com.android.calendar/reminders"; 
	
    /**
     * Name of the one preferences file that every SharedPreferences helper below opens in private
     * mode, so a key written by one helper is visible to the others.
     */
    public static final String PREFERENCE_FILE_NAME = "setting";
	
	/**
	 * Gates only the Throwable overload of log, including its error report; the tag and message
	 * overload writes whatever this holds.
	 */
	public static boolean DEBUG = true;
	
	public static final String KEY_PWD_SHOW_PATH = "pwd_show_path";
	
	//add goods
	public static final int ADD_GOODS = 4;
	//delete goods
	public static final int DELETE_GOODS = 5;
	//modify goods category name
	public static final int MODIFY_GOODS = 3;
	//select goods from goods list
	public static final int SELECT_GOODS = 2;
	//select price from price list
	public static final int SELECT_PRICE = 1;
	
	/**
	 * Codes overlap across groups: 8 is MODIFY_CREDIT, SETTING_PASSWORD and DOWNLOAD_FAILURE, 13
	 * is REQUEST_GET_PRODUCT_INFO and CONFIRM_PASSWORD, and 6 and 7 repeat as well, so one handler
	 * should only compare codes from one group.
	 */
	public static final int MODIFY_CREDIT = 8;
	
	public static final int SHOW_PROGRESS = 0;
	public static final int HIDE_PROGRESS = 1;
	public static final int SHOW_ERROR_MESSAGE = 2;	
	
	public static final int LOADING_PROGRESS = 3;
	public static final int IMPORTING = 7;
	public static final int IMPORT_SUCCESS = 10;
	public static final int IMPORT_FAILURE = 9;
	
	public static final int REQUEST_GET_PRODUCT_INFO = 13;
	public static final int SETTING_PASSWORD = 8;
	
	public static final int CONFIRM_PASSWORD = 13;
	
	public static final int SELECT_ADDRESS = 6;
	public static final int SELECT_TEMPLATE = 7;
	public static final int DOWNLOAD_FAILURE = 8;
	public static final int GET_ADDRESS = 7;
	public static final int DOWNLOADING = 6;
	
	public static final int ADD_MEMBER = 10;
	public static final int ADD_MEMBERS = 11;
	
	public static final int PICK_CONTACT = 9;
	
	/**
	 * Calendar.DAY_OF_WEEK value on which a week begins, from 1 for Sunday to 7 for Saturday; read
	 * by getFirstDayOfWeek, getLastDayOfWeek and doStatistics, but not by getCurrentWeekDates,
	 * which always starts on Sunday.
	 */
	public static int WEEK_START_DATE = 1;
	/**
	 * Day of the month on which an accounting month begins. At 1 the months are calendar months
	 * and buildMonthEntrys groups by date strings; any other value moves every month boundary to
	 * that day and makes buildMonthEntrys use timestamp ranges.
	 */
	public static int MONTH_START_DATE = 1;
	
	public static final String KEY_AUTO_LOCATE = "auto_locate";
	public static final int ADD_BORROW_RETURN = 12;
	
	//msg type contain in getMsgs
	public static final int MSG_ADDED_POINTS = 11;
	public static final int MSG_GETTED_POINTS = 4;
	public static final int MSG_INIT_SUCCESS = 5;
	
	// remind type
	public static final int REMIND_NO = 0;
	public static final int REMIND_THREED_DAY_BEFORE = 1;
	public static final int REMIND_CURRENT_DAY = 2;
	
	//calendar event type 
	public static final int EVENT_BORROWRETURN = 0;
	public static final int EVENT_ADDCREDIT = 1;
	public static final int EVENT_FIX_CREDIT = 2;
	
	/**
	 * Built on the first getColors call and then handed out as the same array, so a caller that
	 * writes into it changes the palette for everyone.
	 */
	public static int []COLORS = null;
	
	/**
	 * Walks back from timeStamp to the most recent day whose DAY_OF_WEEK equals WEEK_START_DATE
	 * and returns its midnight. With WEEK_START_DATE 2 (Monday), a Wednesday (4) goes 4 - 2 = 2
	 * days back, while a Sunday (1) lies below the start and goes 1 + (7 - 2) = 6 days back to the
	 * previous Monday. Milliseconds keep the value they had in timeStamp.
	 */
	public static long getFirstDayOfWeek(long timeStamp) {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(timeStamp);
		
		int date = today.get(Calendar.DAY_OF_YEAR);
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		
		int toBeMinus = 0;
		if (dayOfWeek >= Utility.WEEK_START_DATE) {
			toBeMinus = dayOfWeek - Utility.WEEK_START_DATE;
		} else {
			toBeMinus = dayOfWeek + (7 - Utility.WEEK_START_DATE);
		}
		
		Calendar firstDayOfWeek = Calendar.getInstance();
		firstDayOfWeek.setTimeInMillis(timeStamp);
		// A zero or negative day of year is normalized by the lenient Calendar into the previous
		// year, so weeks that cross 1 January still resolve.
		firstDayOfWeek.set(Calendar.DAY_OF_YEAR, date - toBeMinus);
		
		firstDayOfWeek.set(Calendar.HOUR_OF_DAY, 0);
		firstDayOfWeek.set(Calendar.MINUTE, 0);
		firstDayOfWeek.set(Calendar.SECOND, 0);
		
		return firstDayOfWeek.getTimeInMillis();
	}
	
	/**
	 * Mirror of getFirstDayOfWeek: moves forward to the day before the next week start and returns
	 * 23:59:59 of it. With WEEK_START_DATE 2, a Wednesday (4) adds 6 - 4 + 2 = 4 days to reach
	 * Sunday, and a Sunday (1) adds 2 - 1 - 1 = 0 and stays on that Sunday. Day numbers past the
	 * year's end roll into the next year.
	 */
	public static long getLastDayOfWeek(long timeStamp) {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(timeStamp);			
		
		int date = today.get(Calendar.DAY_OF_YEAR);
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		
		int toBeAdded = 0;
		if (dayOfWeek >= Utility.WEEK_START_DATE) {
			toBeAdded = 6 - dayOfWeek + Utility.WEEK_START_DATE;
		} else {
			toBeAdded = Utility.WEEK_START_DATE - dayOfWeek -1;
		}
		
		Calendar lastDayOfWeek = Calendar.getInstance();
		lastDayOfWeek.setTimeInMillis(timeStamp);
		lastDayOfWeek.set(Calendar.DAY_OF_YEAR, date + toBeAdded);
		
		lastDayOfWeek.set(Calendar.HOUR_OF_DAY, 23);
		lastDayOfWeek.set(Calendar.MINUTE, 59);
		lastDayOfWeek.set(Calendar.SECOND, 59);
		
		return lastDayOfWeek.getTimeInMillis();
	}
	
	/**
	 * Returns the start of the accounting month containing timeStamp: MONTH_START_DATE of the same
	 * month once that day is reached, otherwise of the month before. With a start day of 25, 10
	 * March gives 25 February. Only the date changes, the clock time of timeStamp is kept, and a
	 * month index of -1 rolls back to December of the previous year.
	 */
	public static long getFirstDateOfMonth(long timeStamp) {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(timeStamp);
		
		int date = today.get(Calendar.DAY_OF_MONTH);
		if (date >= Utility.MONTH_START_DATE) {
			today.set(Calendar.DAY_OF_MONTH, Utility.MONTH_START_DATE);
		} else {
			today.set(Calendar.MONTH, today.get(Calendar.MONTH) - 1);
			today.set(Calendar.DAY_OF_MONTH, Utility.MONTH_START_DATE);
		}
		
		return today.getTimeInMillis();
	}
	
	/**
	 * Returns the last day of the accounting month containing timeStamp as one day before the next
	 * start day, at timeStamp's clock time. With a start day of 25, 27 March moves to 25 April and
	 * back 24 hours to 24 April, while 10 March uses 25 March and gives 24 March. With a start day
	 * of 1 on 31 January, the month and day sets are resolved together when the time is read,
	 * giving 1 February and then 31 January.
	 */
	public static long getLastDateOfMonth(long timeStamp) {
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(timeStamp);
		
		int date = today.get(Calendar.DAY_OF_MONTH);
		if (date >= Utility.MONTH_START_DATE) {
			today.set(Calendar.MONTH, today.get(Calendar.MONTH) + 1);
			today.set(Calendar.DAY_OF_MONTH, Utility.MONTH_START_DATE);
		} else {
			today.set(Calendar.DAY_OF_MONTH, Utility.MONTH_START_DATE);
		}
		
		return today.getTimeInMillis() - 24*60*60*1000;
	}
	
	/**
	 * Sums today's, this week's and this accounting month's income and spending from credits and
	 * returns them with the net totals under nine keys such as "dayIncome", "weekSpend" and
	 * "monthTotal". Dates come as "year-month-day" strings from getCreditDatesListRecentMonth;
	 * only those starting with the previous, current or next "year-month" are read, and each
	 * credit's price is added unsigned to its income or spending side. checkOverBudget reads
	 * "monthSpend" from the result.
	 */
	public static HashMap<String,Double> doStatisticsByDate(Context context) {
		HashMap<String, Double> totals = new HashMap<String, Double>();
		
		double dayIncome = 0, daySpend = 0, weekIncome = 0, weekSpend = 0, monthIncome = 0, monthSpend = 0;
		
		DB dBAdapter = DB.getInstance(context);
		
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month =  today.get(Calendar.MONTH) + 1;
		int date = today.get(Calendar.DAY_OF_YEAR);
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		
		// Week bounds come from the shared helpers, so WEEK_START_DATE applies here just as in
		// getFirstDayOfWeek.
		long firstWeekDate = getFirstDayOfWeek(today.getTimeInMillis());
		Calendar firstDayOfWeek = Calendar.getInstance();
		firstDayOfWeek.setTimeInMillis(firstWeekDate);
		
		long lastWeekDate = getLastDayOfWeek(today.getTimeInMillis());
		Calendar lastDayOfWeek = Calendar.getInstance();
		lastDayOfWeek.setTimeInMillis(lastWeekDate);
		
		// Prefixes are built without zero padding, for example "2024-3", and the month before
		// January becomes December of the year before.
		String currentMonthDateString = String.format("%d-%d", year, month);
		String preMonthDateString = String.format("%d-%d", month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
		String nextMonthDateString = String.format("%d-%d", year, month+1);
		
		// Midnight on MONTH_START_DATE of the previous, current and next calendar month; month
		// indexes below 0 or above 11 roll into the adjacent year.
		Calendar preMonth = Calendar.getInstance();
		preMonth.set(Calendar.DAY_OF_YEAR, year);
		preMonth.set(Calendar.MONTH, month-2);
		preMonth.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
		preMonth.set(Calendar.HOUR_OF_DAY, 0);
		preMonth.set(Calendar.MINUTE, 0);
		preMonth.set(Calendar.SECOND, 0);
		
		Calendar currentMonth = Calendar.getInstance();
		currentMonth.set(Calendar.DAY_OF_YEAR, year);
		currentMonth.set(Calendar.MONTH, month-1);
		currentMonth.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
		currentMonth.set(Calendar.HOUR_OF_DAY, 0);
		currentMonth.set(Calendar.MINUTE, 0);
		currentMonth.set(Calendar.SECOND, 0);
		
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.set(Calendar.MONTH, month);
		nextMonth.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
		nextMonth.set(Calendar.HOUR_OF_DAY, 0);
		nextMonth.set(Calendar.MINUTE, 0);
		nextMonth.set(Calendar.SECOND, 0);
		
		// True once today has reached the current month's start day; then the accounting month is
		// from the current start up to the next start, otherwise from the previous start up to the
		// current start. With a start day of 10 on 5 March the range is 10 February up to 10
		// March.
		boolean isLaterThanStartDate = true;
		if((today.getTimeInMillis()) >= currentMonth.getTimeInMillis()) {
			isLaterThanStartDate = true;
		} else {
			isLaterThanStartDate = false;
		}
		
		// nextMonthMinTimeStamp holds the start of the current month and currentMonthMaxTimeStamp
		// the start of the next one, whatever their names suggest; the range checks below depend
		// on exactly that.
		long preMonthMinTimeStamp = preMonth.getTimeInMillis();
		long currentMonthMaxTimeStamp = nextMonth.getTimeInMillis();
		long nextMonthMinTimeStamp = currentMonth.getTimeInMillis();
		
		
		ArrayList<String> dateStrings = dBAdapter.getCreditDatesListRecentMonth();
		for (String dateString : dateStrings) {
			if(!dateString.startsWith(currentMonthDateString) 
					&& !dateString.startsWith(preMonthDateString)
					&& !dateString.startsWith(nextMonthDateString)) { //only get current month and next month and previous's data
				continue;
			}
			
			ArrayList<Credit> credits = dBAdapter.getCreditsByDate(dateString);
			
			String [] ds = dateString.split("-");
			int y = Integer.parseInt(ds[0]);
			int m = Integer.parseInt(ds[1]);
			int d = Integer.parseInt(ds[2]);
			
			// end keeps the current clock time because set(y, m-1, d) changes only the date; with
			// the week bounds at 00:00:00 and 23:59:59 any clock time still lands inside for a day
			// of that week.
			Calendar end = Calendar.getInstance();
			end.set(y, m-1, d);
			
			for (Credit credit : credits) {
				// Income is true only for income and borrow entries; spend, return and any other
				// type, TYPE_GROUP_SPEND included, leave it false and count as spending.
				boolean income = (credit.type == Utility.TYPE_INCOME || credit.type == Utility.TYPE_BORROW);
				if(credit.type == Utility.TYPE_INCOME || credit.type == Utility.TYPE_BORROW) {
					income = true;
				} else if(credit.type == Utility.TYPE_SPEND || credit.type == Utility.TYPE_RETURN) {
					income = false;
				}
				
				// Only day-of-year numbers are compared, so a credit counts toward today's totals
				// when its day number matches today's.
				if(date - end.get(Calendar.DAY_OF_YEAR) == 0) {
					if(income) {
						dayIncome += credit.price;
					} else {
						daySpend += credit.price;
					}
				} 
				
				if (end.getTimeInMillis() >= firstDayOfWeek.getTimeInMillis() && end.getTimeInMillis() <= lastDayOfWeek.getTimeInMillis() ) {
					if(income) {
						weekIncome += credit.price;
					} else {
						weekSpend += credit.price;
					}
				}
				long timeStamp = end.getTimeInMillis();
				
				if(isLaterThanStartDate) {
					if(timeStamp >= nextMonthMinTimeStamp &&  timeStamp < currentMonthMaxTimeStamp) {
						if(income) {
							monthIncome += credit.price;
						} else {
							monthSpend += credit.price;
						}
					}
				} else {
					if(timeStamp >= preMonthMinTimeStamp &&  timeStamp < nextMonthMinTimeStamp) {
						if(income) {
							monthIncome += credit.price;
						} else {
							monthSpend += credit.price;
						}
					}
				}
				
			}
		}
		
		
		// Net totals are income minus spending, so a negative value means more went out than came
		// in.
		double dayTotal = dayIncome - daySpend;
		double weekTotal = weekIncome - weekSpend;
		double monthTotal = monthIncome - monthSpend;
		
		
		totals.put("dayTotal",  dayTotal);
		totals.put("dayIncome", dayIncome);
		totals.put("daySpend", daySpend);
		
		totals.put("weekTotal", weekTotal);
		totals.put("weekIncome", weekIncome);
		totals.put("weekSpend", weekSpend);
		
		totals.put("monthTotal", monthTotal);
		totals.put("monthIncome", monthIncome);
		totals.put("monthSpend", monthSpend);
		
		return totals;
	}
	
	/**
	 * Returns the MD5 of origin's bytes in the platform default charset as lowercase hex, or null
	 * if hashing fails. BigInteger drops leading zero digits, so a digest beginning with zero bits
	 * gives fewer than 32 characters; a null origin throws inside the try and also yields null.
	 */
	public static String getStringMd5(String origin) {   
        MessageDigest md5;   
        try {   
            md5 = MessageDigest.getInstance("MD5");   
            byte[] textByte = origin.getBytes();   
            md5.update(textByte, 0, textByte.length);   
            return new BigInteger(1, md5.digest()).toString(16);   
        } catch (Exception e) {   
            e.printStackTrace();   
        }   
        return null;   
    } 
	
	
	/**
	 * Picks the largest unit that is above one: more than 1 MiB prints two decimals in MB, more
	 * than 1 KiB prints a rounded whole KB, anything else prints bytes. For 1536 the KB branch
	 * rounds 1.5 up to "2 KB", 3145728 gives "3.00 MB", and exactly 1024 is not above 1 KB, so it
	 * prints "1024 byte".
	 */
	public static String getSizeString(long size) {
		double kSize = size / 1024.0;
		double mSize = kSize / 1024.0;
	
		if(mSize > 1) {
			return String.format("%.2f MB", mSize);
		} else {
			
			if( kSize > 1) {
				return String.format("%d KB", Math.round(kSize));
			} else {
				return String.format("%d byte", Math.round(size));
			}
		}
	}

	/**
	 * Returns true as soon as any network listed by the ConnectivityManager is in the CONNECTED
	 * state, and false when the service or the list is missing or no entry is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取当前激活状态的网络连接信息
		if (manager != null) {
			// 获取当前所有可用连接的信息
			NetworkInfo infos[] = manager.getAllNetworkInfo();
			if (infos != null) {
				// 判断所有可用网络连接中是否有状态为CONNECTED的连接
				for (int i = 0; i < infos.length; i++) {
					if (NetworkInfo.State.CONNECTED == infos[i].getState()) {
						String extraString = infos[i].getExtraInfo();
						if (extraString != null
								&& extraString.toUpperCase().contains("CMWAP")) {
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	
	/**
	 * Backs up immediately whenever scheduled backups are enabled (default true) and a backup time
	 * is stored; unlike autoBackup it doesn't compare the current hour. On success it trims the
	 * oldest backup through removeFirstBackup, records LastBackupTime, notifies and hands a sync
	 * to BackgroundThread, so true comes back before the sync finishes. A failed backup shows a
	 * notification, a thrown error is printed, and both give false.
	 */
	public static boolean autoBackup2(final Context context,String tag) {
		boolean result = false;
		DB db = DB.getInstance(context);
		boolean alarmBackupEnalbed = db.getBooleanSetting("alarm_backup_enabled", true);
		if (alarmBackupEnalbed) {
			String backupTime = db.getSetting("alarm_backup_time");
			
			long timeStamp = System.currentTimeMillis();
			Date date = new Date(timeStamp);
			Log.d(tag, "hour="+date.getHours() +",minute="+date.getMinutes());
		
			if (!TextUtils.isEmpty(backupTime)) {
				Log.d(tag, "backupTime="+backupTime);
				try {
					if (BackupAndRestore.backup_v2(db)) {
						int leftBackups = BackupAndRestore.removeFirstBackup(db);
						Log.d(tag, "leftBackups="+leftBackups);
						long time = System.currentTimeMillis();
						db.updateSetting("LastBackupTime",String.valueOf(time));
						result = true;
						NotificationHelper.showNotification(context, "备份数据成功",
								"可以通过在设置里关闭/开启定时备份功能");
						
	                	// The sync runs off the calling thread; without a login it posts a
	                	// notification that opens LoginActivity instead, and an invalid token is
	                	// only logged.
	                	Runnable runnable = new Runnable() {
							
							@Override
							public void run() {
								Sync sync = Sync.getInstance(context);
								try {
									if(sync.isLogin()) {
										sync.sync();
									} else {
										NotificationHelper.showNotification(context, "我的账本同步失败",
												"同步未登录，请登录后同步",
												LoginActivity.class);
									}
								} catch (OAuthInvalidTokenException e) {
									Log.w("AccountRecorder", "auto sync background");
									e.printStackTrace();
								}
							}
						};
						BackgroundThread.run(runnable);
						
					} else {
						NotificationHelper.showNotification(context, "备份数据失败",
								"可以通过在设置里关闭/开启定时备份功能");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Decides whether a scheduled alarm should back up now and returns true only when a backup
	 * succeeded. A last backup at least 24 hours ago forces one at any hour, one less than an hour
	 * ago blocks it, and in between, or with no record, it runs only while the current hour equals
	 * the stored hour. Example: stored "21:30", last backup 5 hours ago, now 21:10, so it backs
	 * up; with the last backup 30 minutes ago it returns false.
	 */
	public static boolean autoBackup(final Context context,String tag) {
		DB db = DB.getInstance(context);
		boolean alarmBackupEnalbed = db.getBooleanSetting("alarm_backup_enabled", true);
		if (alarmBackupEnalbed) {
			String backupTime = db.getSetting("alarm_backup_time");
			
			long timeStamp = System.currentTimeMillis();
			Date date = new Date(timeStamp);
			Log.d(tag, "hour="+date.getHours() +",minute="+date.getMinutes());
		
			if (!TextUtils.isEmpty(backupTime)) {
				Log.d(tag, "backupTime="+backupTime);
				try {
					// backupTime must read "hour:minute"; a value without a colon or with
					// non-numeric parts throws and is caught below, returning false.
					String [] tmp = backupTime.split(":");
					int hourSet = Integer.parseInt(tmp[0]);
					int minuteSet = Integer.parseInt(tmp[1]);
					
					String lastBackupTime = db.getSetting("LastBackupTime");
					if(!TextUtils.isEmpty(lastBackupTime)) {
						try {
							long lastBackupTimeStamp = Long.parseLong(lastBackupTime);
						 	// abs makes a stored time in the future count by its distance as well.
						 	long diffTimeStamp = Math.abs(timeStamp - lastBackupTimeStamp);
						 	if(diffTimeStamp >= 24 * 60 * 60 * 1000) { 
						 		if (BackupAndRestore.backup_v2(db)) {
									int leftBackups = BackupAndRestore.removeFirstBackup(db);
									Log.d(tag, "leftBackups="+leftBackups);
									db.updateSetting("LastBackupTime",String.valueOf(System.currentTimeMillis()));
									NotificationHelper.showNotification(context, "备份数据成功",
											"可以通过在设置里关闭/开启定时备份功能");
									return true;
								} else {
									NotificationHelper.showNotification(context, "备份数据失败",
											"可以通过在设置里关闭/开启定时备份功能");
									return false;
								}
						 	} else {
						 		// Within an hour of the last backup nothing runs, so alarms
						 		// repeating during the chosen hour back up once.
						 		if(diffTimeStamp < 60 * 60 * 1000) {
						 			return false;
						 		}
						 	}
							
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}
					
					// Reached with no record, or with a last backup between one and 24 hours old.
					if(hourSet == date.getHours() ) {
						if (BackupAndRestore.backup_v2(db)) {
							int leftBackups = BackupAndRestore.removeFirstBackup(db);
							Log.d(tag, "leftBackups="+leftBackups);
							db.updateSetting("LastBackupTime",String.valueOf(System.currentTimeMillis()));
							NotificationHelper.showNotification(context, "备份数据成功",
									"可以通过在设置里关闭/开启定时备份功能");
						} else {
							NotificationHelper.showNotification(context, "备份数据失败",
									"可以通过在设置里关闭/开启定时备份功能");
							return false;
						}
						return true;
					}
					return false;
					
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
		}
		
		
		return false;
	}
	
	/**
	 * Appends to AccountRecorder/log/log on external storage, creating the folder when needed: a
	 * timestamp line ending in CRLF, then "tag msg" with no line break after it. Nothing is
	 * written when storage isn't mounted, and write errors are only printed.
	 */
	public static void log(String tag, String msg) {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath()
					+ "/AccountRecorder/log/");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			try {
				FileOutputStream fileOutputStream = new FileOutputStream(
						dir.getAbsolutePath() + "/log", true);

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				long curent = System.currentTimeMillis();
				java.util.Date date = new java.util.Date(curent);
				String dateString = sdf.format(date) + "\r\n";
				fileOutputStream.write(dateString.getBytes());

				fileOutputStream.write(String.format("%s %s", tag, msg)
						.getBytes());

				fileOutputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Same file and timestamp as the other log overload, followed by the full stack trace, which
	 * is also sent as an error report through MobclickAgent. Both happen only when DEBUG is true
	 * and external storage is mounted.
	 */
	public static void log(Context context, Throwable throwable) {
		if (DEBUG) {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				File dir = new File(root.getAbsolutePath()
						+ "/AccountRecorder/log/");
				if (!dir.exists()) {
					dir.mkdirs();
				}

				try {
					FileOutputStream fileOutputStream = new FileOutputStream(
							dir.getAbsolutePath() + "/log", true);

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long curent = System.currentTimeMillis();
					java.util.Date date = new java.util.Date(curent);
					String dateString = sdf.format(date) + "\r\n";
					fileOutputStream.write(dateString.getBytes());

					// The trace is captured into a StringWriter so the same text can go to both
					// the file and the report.
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					throwable.printStackTrace(printWriter);
					String result = writer.toString();

					fileOutputStream.write(result.getBytes());
					
					MobclickAgent.reportError(context, result);
					

					fileOutputStream.close();
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns how many whole days have passed since the last recorded credit, or 0 when no
	 * reminder applies. An auto_remind setting of -1 or Integer.MAX_VALUE turns reminders off, no
	 * credits yet gives 0, and settings 3 and 7 report 0 until that many days have passed; any
	 * other setting returns the raw count. Example: setting 3 with the last credit 2.5 days ago
	 * truncates to 2 and returns 0; after 4 days it returns 4.
	 */
	public static int checkRemind(Context content) {
		int state = 0;

		DB dBAdapter = DB.getInstance(content);
		
		int remindSetting = dBAdapter.getIntSetting("auto_remind");
		if (-1 == remindSetting || remindSetting == Integer.MAX_VALUE) {
			state = 0;
		} else {
			long timestamp = dBAdapter.getLastRecorderTime();
			if(timestamp == 0) { //not add first credit
				return 0;
			}
			Date date = new Date(timestamp);
			Log.d("Utility", "checkRemind:year="
					+ date.getYear() + ",month=" + date.getMonth() + ",day="
					+ date.getDate());
			Calendar calendar = Calendar.getInstance();
			long currentTimeMillis = calendar.getTimeInMillis();

			state = (int) ((currentTimeMillis - timestamp) / (1000 * 60 * 60 * 24));
			
			if (remindSetting == 3) { 
				if (state < 3) {
					state = 0;
				}
			} else if (remindSetting == 7) {
				if (state < 7) {
					state = 0;
				}
			}
		}
		return state;
	}
	
	/**
	 * Finds the BorrowReturn row with this id by scanning all rows, loads its credit, and posts a
	 * due-date notification whose intent opens BillsDetailActivity for that credit; the same text
	 * is then stored as a Message. Nothing happens when the row or its credit is missing. The
	 * notification id passed on is the row id cast to int.
	 */
	public static void checkBorrowReturnEvents(final Context context, long id) {
		Intent msgIntent = new Intent(context, BillsDetailActivity.class);
		DB db = DB.getInstance(context);
		ArrayList<BorrowReturn> list = db.query(BorrowReturn.class);
		int pos = -1;
		for (int i=0; i< list.size(); i++) {
			BorrowReturn br = list.get(i);
			if(br._id == id) {
				pos = i;
				break;
			}
		}
		
		if(pos != -1) {
			BorrowReturn br = list.get(pos);
			Credit credit = (Credit) db.query(Credit.class, (int)br.credit_id);
			if(credit != null) {
				msgIntent.putExtra("id", credit._id);
				msgIntent.putExtra("type", credit.type);
				msgIntent.putExtra("price", credit.price);
				msgIntent.putExtra("goods", credit.goods);
				msgIntent.putExtra("category", credit.category);
				msgIntent.putExtra("date", credit.date);
				msgIntent.putExtra("addres", credit.address);
				msgIntent.putExtra("memo", credit.memo);
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				String summary = "还款提醒";
				Date date = new Date(br.return_date);
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
				String dateText = inputFormat.format(date);
				String body = "";
				// Type 3 words the body as money the user must repay br.contact by the due date,
				// type 4 as money br.contact must repay the user; any other type leaves the body
				// empty.
				if(br.type == 3) {
					body = "您" + dateText +"要还"+br.contact + String.valueOf(br.price);
				} else if(br.type == 4) {
					body =  br.contact + dateText +"要还您"+String.valueOf(br.price);
				}
				
				NotificationHelper.showEventNotification(context, (int)id, msgIntent, summary, body);
				
				
				msgIntent.putExtra("id", credit._id);
				msgIntent.putExtra("type", credit.type);
				msgIntent.putExtra("price", credit.price);
				msgIntent.putExtra("goods", credit.goods);
				msgIntent.putExtra("category", credit.category);
				msgIntent.putExtra("date", credit.date);
				msgIntent.putExtra("address", credit.address);
				msgIntent.putExtra("memo", credit.memo);
				// detail packs the credit's fields into a query-string-like text passed to
				// createMessageFromNotification together with BillsDetailActivity.
				String detail = String.format(
						"id=%d&type=%d&price=%.2f&goods=%s&category=%s&date=%s&address=%s&memo=%s",
						credit._id, credit.type, credit.price, credit.goods,
						credit.category, credit.date, credit.address,
						credit.memo);
				Message msg = Message
						.createMessageFromNotification(summary,
								body,
								BillsDetailActivity.class ,detail);
				// addMessage also refreshes the cached unread count.
				Utility.addMessage(context, db, msg);
			} else {
				//no such credit
			}
		} else {
			//no such borrowreturn item
		}
	}
	
	/**
	 * Schedules a one-shot RTC_WAKEUP broadcast with the wake-up action at event.start_time,
	 * carrying the event's fields as extras. The request code is event._id and PendingIntent
	 * matching ignores extras, so cancelling first removes any alarm already set for the same
	 * event and action, and FLAG_UPDATE_CURRENT puts the new extras in place.
	 */
	public static void startEventWakeUp(final Context context, Event event) {
		Intent intent = new Intent("org.soltador.accountrecorder.ACTION_EVENT_WAKEUP");
		intent.putExtra("_id", event._id);
		intent.putExtra("type", event.type);
		intent.putExtra("ref_id", event.ref_id);
		intent.putExtra("interval", event.interval);
		intent.putExtra("startTime", event.start_time);
		intent.putExtra("endTime", event.end_time);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, event._id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.RTC_WAKEUP, event.start_time, sender);
	}
	
	/**
	 * Same as startEventWakeUp but with the repeat action, first firing at trigger and then every
	 * event.interval milliseconds until cancelled; because the action differs, a wake-up alarm and
	 * a repeat alarm for one event can exist side by side.
	 */
	public static void startEventRepeat(final Context context, Event event, long trigger) {
		Intent intent = new Intent("org.soltador.accountrecorder.ACTION_EVENT_REPEAT");
		intent.putExtra("_id", event._id);
		intent.putExtra("type", event.type);
		intent.putExtra("ref_id", event.ref_id);
		intent.putExtra("interval", event.interval);
		intent.putExtra("startTime", event.start_time);
		intent.putExtra("endTime", event.end_time);
		
		
		PendingIntent sender = PendingIntent.getBroadcast(context, event._id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.setRepeating(AlarmManager.RTC_WAKEUP, trigger, event.interval, sender);
	}
	
	public static void cancelEvent(final Context context,  Event event) {
		Intent intent = new Intent("org.soltador.accountrecorder.ACTION_EVENT_WAKEUP");
		intent.putExtra("_id", event._id);
		intent.putExtra("type", event.type);
		intent.putExtra("ref_id", event.ref_id);
		intent.putExtra("interval", event.interval);
		intent.putExtra("startTime", event.start_time);
		intent.putExtra("endTime", event.end_time);
		
		// Extras take no part in the match, so only the action and event._id decide which alarm is
		// cancelled.
		PendingIntent sender = PendingIntent.getBroadcast(context, event._id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// The repeat that startEventRepeat or AlarmReceiver set carries the other action.
		am.cancel(PendingIntent.getBroadcast(context, event._id, new Intent(AccountService.ACTION_EVENT_REPEAT), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Returns the seven dates of the current Sunday-to-Saturday week as Date objects at local
	 * midnight, ignoring WEEK_START_DATE. On a Wednesday (DAY_OF_WEEK 4) it steps back 3 days to
	 * Sunday and then forward a day at a time; day numbers past the year's end roll into January.
	 */
	public static ArrayList<Date> getCurrentWeekDates() {
		ArrayList<Date> list = new ArrayList<Date>();

		Calendar today = Calendar.getInstance();
		int date = today.get(Calendar.DAY_OF_YEAR);
		Log.e("Utility", "getDate=" + date);
		int week = today.get(Calendar.DAY_OF_WEEK);
		Log.e("Utility", "dayOfWeek=" + week);

		int toBeMinus = week - 1;
		today.set(Calendar.DAY_OF_YEAR, date - toBeMinus);
		date = today.get(Calendar.DAY_OF_YEAR);
		for (int i = 0; i < 7; i++) {
			today.set(Calendar.DAY_OF_YEAR, date + i);
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int mday = today.get(Calendar.DAY_OF_MONTH);
			// The deprecated Date constructor counts years from 1900 and months from 0, which is
			// why 1900 is subtracted while MONTH is passed unchanged.
			list.add(new Date(year - 1900, month, mday));
		}
		return list;

	}

	/**
	 * Renders drawable at its intrinsic size into a new bitmap, keeping alpha with ARGB_8888
	 * unless the drawable reports itself opaque, in which case RGB_565 is used. The drawable's
	 * bounds change as a side effect, and a drawable without an intrinsic size (-1) makes
	 * createBitmap throw.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;

	}

	/**
	 * Sets a zero-saturation color filter on the passed drawable itself and returns the same
	 * instance, so the caller's drawable turns grey as well.
	 */
	public static Drawable getGreyDrawable(Drawable old) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		old.setColorFilter(filter);

		return old;
	}

	/**
	 * Draws old through a zero-saturation filter into a new RGB_565 bitmap of the same size; the
	 * result has no alpha channel, and old itself is left unchanged.
	 */
	public static Bitmap getGreyImage(Bitmap old) {
		int height = old.getHeight();
		int width = old.getWidth();

		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(faceIconGreyBitmap);
		Paint paint = new Paint();

		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(filter);

		canvas.drawBitmap(old, 0, 0, paint);

		return faceIconGreyBitmap;
	}

	/**
	 * Takes view's drawing cache, cuts off the status bar height measured from the window's
	 * visible frame, limits the size to both the display and the cache, and draws a caption box
	 * near the lower right. Any exception along the way gives null.
	 */
	public static Bitmap takeScreenShot(Activity activity, View view) {
		Bitmap bitmap = null;
		try {
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
			Bitmap b1 = view.getDrawingCache();

			Rect frame = new Rect();
			activity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			System.out.println(statusBarHeight);

			int width = activity.getWindowManager().getDefaultDisplay()
					.getWidth();
			int height = activity.getWindowManager().getDefaultDisplay()
					.getHeight();

			int w =  width;
			int h =  height;
			// Display size and cache size can differ, for example for a view smaller than the
			// screen, so the crop uses the smaller of each.
			if(width> b1.getWidth()) {
				w = b1.getWidth();
			}
			if(height > b1.getHeight()) {
				h = b1.getHeight();
			}

			Bitmap bb = Bitmap.createBitmap(b1, 0, statusBarHeight, w,
					h - statusBarHeight);
			Canvas canvas = new Canvas(bb);
			
			String caption = "分享自我的账本";
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(26);
			
			float captionWidth = paint.measureText(caption);
			
			int color = activity.getResources().getColor(R.color.blue);
			paint.setColor(color);
			
			Paint.FontMetrics metrics = paint.getFontMetrics();
			// height1 is the caption's line height plus 2 pixels; the box spans from h - 200 -
			// height1 to h - 180 vertically, and from 60 pixels plus the caption width left of the
			// right edge up to that edge.
			int height1 = (int) Math.ceil(metrics.descent - metrics.top) + 2;
			RectF rc = new RectF(w - 60 - captionWidth, h - 200 - height1, w, h - 180);
			canvas.drawRect(rc, paint);
			
			
			paint.setColor(Color.WHITE);
			// x centres the text horizontally in the box; off, computed as (bottom - top) / 2 -
			// bottom of the font metrics, moves the box's vertical middle down to a baseline so
			// the glyphs sit centred.
			int x = (int)((rc.left + rc.right - captionWidth) / 2);  
            int y = (int) (rc.bottom - rc.height() / 2);  
            metrics = paint.getFontMetrics();
            float off = (metrics.bottom - metrics.top) / 2 - metrics.bottom;  
            float baseline = y + off;  
            canvas.drawText(caption, x,baseline, paint);
			
			bitmap = bb;
			view.destroyDrawingCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Writes bitmap as JPEG at quality 50 to path, replacing any file there. It returns true
	 * unless opening, writing or closing throws, in which case the exception propagates; the
	 * stream is closed in finally either way.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) throws IOException {
		    boolean result = false;
		    
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(path));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				bos.flush();
			} finally {
				bos.close();
			}
			result = true;
		

		return result;
	}
	
	/**
	 * Saves a screenshot of view as screenshot.jpg in the app's external files directory, deleting
	 * any previous one first, and returns its absolute path. The bitmap is recycled after saving,
	 * so it can't be reused; null comes back when no bitmap was taken or any step throws,
	 * including when no external files directory is available.
	 */
	public static String saveShareScreenShot(Activity activity, View view) {
		String path = null;
		 //获取屏幕  
	    try {
	        Bitmap bitmap = takeScreenShot(activity,view); 
	        if (null != bitmap) {  
	            File filesDir = activity.getExternalFilesDir(null);  
	            if(!filesDir.exists()) {
	            	filesDir.mkdirs();
	            }
	            
	            File f2 = new File(filesDir.getAbsolutePath() + "/screenshot.jpg");
	            if(f2.exists()) {
	            	f2.delete();
	            }
	            
	            Utility.saveBitmap(bitmap, f2.getAbsolutePath());
	            
	            bitmap.recycle();
	            
	            path = f2.getAbsolutePath();
	        } 
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    }
	    
	    return path;
	}
	
	/**
	 * Uses the window's decor view, so the whole window is captured.
	 */
	public static String saveShareScreenShot(Activity activity) {
	    View view = activity.getWindow().getDecorView();
	    return saveShareScreenShot(activity, view);
	}
	
	
	public static Bitmap takeScreenShot(Activity activity) {
	    View view = activity.getWindow().getDecorView();
	    return takeScreenShot(activity, view);
	}

	/**
	 * Each write uses commit, which stores to disk synchronously on the calling thread; its
	 * boolean result is ignored.
	 */
	public static void saveToSharedPrefrence(Context context, String key,int value) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putInt(key, value).commit();
	}
	
	public static void saveToSharedPrefrence(Context context, String key, long value) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putLong(key, value).commit();
	}
	
	public static void saveToSharedPrefrence(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}
	
	public static void saveToSharedPrefrence(Context context, String key,String value) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}
	
	/**
	 * Readers return defaultValue when the key is missing; reading a key stored under another type
	 * throws ClassCastException.
	 */
	public static int getSharedPrefrenceIntValue(Context context, String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}
	
	public static long getSharedPrefrenceLongValue(Context context, String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}
	
	public static boolean getSharedPrefrenceBooleanValue(Context context, String key, boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}
	
	public static String getSharedPrefrenceStringValue(Context context, String key, String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}
	
	public static void removeSharedPrefrenceValue(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().remove(key).commit();
	}
	
	/**
	 * Reads "addCount" from the same preferences file, 0 when it was never stored.
	 */
	public static int getAddCreditCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt("addCount", 0);
	}
	
	/**
	 * Copies the database file named AccoutRecorder byte for byte to a fixed path on external
	 * storage in 1 KB chunks. Errors are printed; the finally block closes both streams again,
	 * which is harmless after the explicit closes and covers the paths where an exception skipped
	 * them.
	 */
	public static void backupDatabase(Context context) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			File file = context.getDatabasePath("AccoutRecorder");
			inputStream = new FileInputStream(file);
			
			outputStream = new FileOutputStream("/sdcard/accountrecorder.db");
			
			byte []buffer = new byte[1024];
			int count = 0;
			while((count = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, count);
			}
			outputStream.close();
			inputStream.close();
		}catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			closeQuietly(outputStream);
			closeQuietly(inputStream);
		}
	}
	
	/**
	 * Closes c when non-null and prints, rather than rethrows, an IOException; other exceptions
	 * still propagate.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Returns only the net day, week and month totals as two-decimal strings, with "+" added for
	 * zero or positive values: -12.5 becomes "-12.50" and 0 becomes "+0.00". It selects dates and
	 * months as doStatisticsByDate does but nets each date's credits first, so TYPE_GROUP_SPEND
	 * and other types change nothing here. The elapsed time is logged.
	 */
	public static HashMap<String,String> doStatistics(Context context) {
		long start = System.currentTimeMillis();
		HashMap<String, String> totalTexts = new HashMap<String, String>();
		double dayTotal = 0, weekTotal = 0, monthTotal = 0;
		
		DB dBAdapter = DB.getInstance(context);
		
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int month =  today.get(Calendar.MONTH) + 1;
		int mday = today.get(Calendar.DAY_OF_MONTH);
		int date = today.get(Calendar.DAY_OF_YEAR);
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
		
		// Same offsets as getFirstDayOfWeek and getLastDayOfWeek, applied to the current time
		// instead of a passed timestamp.
		int toBeMinus = 0;
		if (dayOfWeek >= Utility.WEEK_START_DATE) {
			toBeMinus = dayOfWeek - Utility.WEEK_START_DATE;
		} else {
			toBeMinus = dayOfWeek + (7 - Utility.WEEK_START_DATE);
		}
		
		int toBeAdded = 0;
		if (dayOfWeek >= Utility.WEEK_START_DATE) {
			toBeAdded = 6 - dayOfWeek + Utility.WEEK_START_DATE;
		} else {
			toBeAdded = Utility.WEEK_START_DATE - dayOfWeek -1;
		}
		
		Calendar firstDayOfWeek = Calendar.getInstance();
		firstDayOfWeek.set(Calendar.DAY_OF_YEAR, date - toBeMinus);
		firstDayOfWeek.set(Calendar.HOUR_OF_DAY, 0);
		firstDayOfWeek.set(Calendar.MINUTE, 0);
		firstDayOfWeek.set(Calendar.SECOND, 0);
		
		Calendar lastDayOfWeek = Calendar.getInstance();
		lastDayOfWeek.set(Calendar.DAY_OF_YEAR, date + toBeAdded);
		lastDayOfWeek.set(Calendar.HOUR_OF_DAY, 23);
		lastDayOfWeek.set(Calendar.MINUTE, 59);
		lastDayOfWeek.set(Calendar.SECOND, 59);
		
		String currentMonthDateString = String.format("%d-%d", year, month);
		String preMonthDateString = String.format("%d-%d", month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
		String nextMonthDateString = String.format("%d-%d", year, month+1);
		
		Calendar preMonth = Calendar.getInstance();
		preMonth.set(Calendar.DAY_OF_YEAR, year);
		preMonth.set(Calendar.MONTH, month-2);
		preMonth.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
		preMonth.set(Calendar.HOUR_OF_DAY, 0);
		preMonth.set(Calendar.MINUTE, 0);
		preMonth.set(Calendar.SECOND, 0);
		
		Calendar currentMonth = Calendar.getInstance();
		currentMonth.set(Calendar.DAY_OF_YEAR, year);
		currentMonth.set(Calendar.MONTH, month-1);
		currentMonth.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
		currentMonth.set(Calendar.HOUR_OF_DAY, 0);
		currentMonth.set(Calendar.MINUTE, 0);
		currentMonth.set(Calendar.SECOND, 0);
		
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.set(Calendar.MONTH, month);
		nextMonth.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
		nextMonth.set(Calendar.HOUR_OF_DAY, 0);
		nextMonth.set(Calendar.MINUTE, 0);
		nextMonth.set(Calendar.SECOND, 0);
		
		
		
		boolean isLaterThanStartDate = true;
		if((today.getTimeInMillis()) >= currentMonth.getTimeInMillis()) {
			isLaterThanStartDate = true;
		} else {
			isLaterThanStartDate = false;
		}
		
		long preMonthMinTimeStamp = preMonth.getTimeInMillis();
		long currentMonthMaxTimeStamp = nextMonth.getTimeInMillis();
		long nextMonthMinTimeStamp = currentMonth.getTimeInMillis();
		
		
		ArrayList<String> dates = dBAdapter.getCreditDatesListRecentMonth();
		for (String dateString : dates) {
			if(!dateString.startsWith(currentMonthDateString) 
							&& !dateString.startsWith(preMonthDateString)
							&& !dateString.startsWith(nextMonthDateString)) { //only get current month and next month and previous's data
				continue;
			}
			
			ArrayList<Credit> credits = dBAdapter.getCreditsByDate(dateString);
			
			String [] ds = dateString.split("-");
			int y = Integer.parseInt(ds[0]);
			int m = Integer.parseInt(ds[1]);
			int d = Integer.parseInt(ds[2]);
			
			// tmpTotal is the date's net amount: income and borrow add, spend and return subtract.
			double tmpTotal = 0;
			for (Credit credit : credits) {
				if(credit.type == Utility.TYPE_INCOME || credit.type == Utility.TYPE_BORROW) {
					tmpTotal += credit.price;
				} else if(credit.type == Utility.TYPE_SPEND || credit.type == Utility.TYPE_RETURN) {
					tmpTotal -= credit.price;
				}
				
			}
			
			Calendar end = Calendar.getInstance();
			end.set(y, m-1, d);
			
			// The day, week and month checks are independent, each adding the date's net amount
			// when the date falls in its range, so today's credits count in all three.
			if(date - end.get(Calendar.DAY_OF_YEAR) == 0) {
				dayTotal += tmpTotal;
			} 
			
			if (end.getTimeInMillis() >= firstDayOfWeek.getTimeInMillis() && end.getTimeInMillis() <= lastDayOfWeek.getTimeInMillis() ) {
				weekTotal += tmpTotal;
			}
			long timeStamp = end.getTimeInMillis();
			
			if(isLaterThanStartDate) {
				if(timeStamp >= nextMonthMinTimeStamp &&  timeStamp < currentMonthMaxTimeStamp) {
					monthTotal += tmpTotal;
				}
			} else {
				if(timeStamp >= preMonthMinTimeStamp &&  timeStamp < nextMonthMinTimeStamp) {
					monthTotal += tmpTotal;
				}
			}
			
		}
		
		String dayString = String.format("%.2f", dayTotal);
		String weekString = String.format("%.2f", weekTotal);
		String monthString = String.format("%.2f", monthTotal);
		
		if(dayTotal >= 0) {
			dayString = "+"+dayString;
		}
		
		if(weekTotal >= 0) {
			weekString = "+"+weekString;
		}
		
		if(monthTotal >= 0) {
			monthString = "+"+monthString;
		}
		
		long end = System.currentTimeMillis();
		Log.w("Utility", "doStatistic t="+(end - start));
		totalTexts.put("dayTotal",  dayString);
		totalTexts.put("weekTotal", weekString);
		totalTexts.put("monthTotal", monthString);
		return totalTexts;
	}
	
	
	/**
	 * Same as getGreyDrawable: it greys and returns the passed drawable itself.
	 */
	public static Drawable clearDrawableColor(Drawable drawable) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		drawable.setColorFilter(filter);
		return drawable;
	}
	
	
	/**
	 * Shows a two-button dialog with the plugin's description followed by an install question; ok
	 * is attached to the positive button and cancel to the negative one.
	 */
	public static void showPluginAlertDialog(Context context,Plugin plugin, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message = plugin.description;
		message += "\n";
		message += "是否安装此插件？";
		
		builder.setTitle("安装提示");
		builder.setMessage(message);
		builder.setPositiveButton("是", ok);
		builder.setNegativeButton("否", cancel);
		
		builder.show();
	}

	/**
	 * Opens a user profile screen in another installed app by explicit component, passing a fixed
	 * uid extra; if starting the first activity class throws, it tries a second class. Returns
	 * true when either start succeeded and false when both threw, for example when the app isn't
	 * installed.
	 */
	public static boolean lanchSinaWeiboUserInfoActivity(final Activity context) {
		boolean result = false;
		
        try {
        	PackageManager packageManager = context.getPackageManager();
        	String packageName = "com.sina.weibo";
        	String acitivt = "com.sina.weibo.UserInfoActivity";
        	ComponentName cn = new ComponentName(packageName, acitivt);
        	try {
        		Intent intent = new Intent();
            	intent.setComponent(cn);
            	intent.putExtra("uid", "1234567890");
            	context.startActivity(intent);
        	} catch(Exception ex) {
        		acitivt = "com.sina.weibo.UserInfoActivity2";
        		cn = new ComponentName(packageName, acitivt);
        		Intent intent = new Intent();
            	intent.setComponent(cn);
            	intent.putExtra("uid", "1234567890");
            	context.startActivity(intent);
        	}
        	
        	result = true;
        	
        	
        } catch(Exception e) {
        	e.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * Opens a contact search screen of another app by explicit component; returns false when
	 * starting it throws, for instance when that app or activity is absent.
	 */
	public static boolean lanchWeiXinSearchActivity(final Activity context) {
		boolean result = false;
		
        try {
        	PackageManager packageManager = context.getPackageManager();
        	String packageName = "com.tencent.mm";
        	String acitivt = "com.tencent.mm.ui.ContactSearchUI";
        	ComponentName cn = new ComponentName(packageName, acitivt);
        	try {
        		Intent intent = new Intent();
            	intent.setComponent(cn);
            	context.startActivity(intent);
            	result = true;
        	} catch(Exception ex) {
        		ex.printStackTrace();
        	}
        	
        	
        } catch(Exception e) {
        	e.printStackTrace();
        }
		
		return result;
	}
	

	/**
	 * Parses addDate with sFormat and returns a relative label: today (今天), yesterday (昨天) or a
	 * weekday name within three days; otherwise, for future dates, or on a parse error it returns
	 * null. Day counts are whole 24-hour spans: a date parsed as midnight yesterday, viewed at
	 * 10:00, is 34 hours back, counts as 1 and gives yesterday.
	 */
	public static String getWeekString(SimpleDateFormat sFormat, String addDate) {
		try {
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());

			Date add = sFormat.parse(addDate);
			
			long distance = now.getTimeInMillis() - add.getTime();
			int dayDistance = (int)(distance / 1000 / 86400);
			
			if(distance > 0) {
				if(dayDistance == 0) {
					return "今天";
				}
				if(dayDistance == 1) {
					return "昨天";
				}
				// add.getDay() counts Sunday as 0, which is why days starts with 日 for Sunday and
				// is indexed by it directly.
				if((dayDistance < 3) && (now.get(Calendar.DAY_OF_WEEK) > add.getDay())) {
					String []days = new String[]{"日","一","二", "三", "四", "五", "六"};
					return "星期"+days[add.getDay()];
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Returns the lazily created shared array of thirteen colours; later calls get the same array
	 * without parsing again.
	 */
	public static int[] getColors(Context context) {
		if(COLORS == null) {
			COLORS = new int[]{
					Color.parseColor("#CCFFCC"), 
					Color.parseColor("#99CCFF"),
					Color.parseColor("#CCFFFF"), 
					Color.parseColor("#FFCCCC"),
					Color.parseColor("#FFFF99"),
					Color.parseColor("#9999FF"),
					Color.parseColor("#FF9966"),
					Color.parseColor("#FF99CC"),
					Color.parseColor("#FFFFCC"),
					Color.parseColor("#FFCC33"),
					Color.parseColor("#CCFF99"),			
					Color.parseColor("#CCCCCC"),
					Color.parseColor("#66CCCC")} ;
			
		}
			
		return COLORS;
	}
	
	/**
	 * Formats d as year-month-day with zero padding, for example "2024-03-05", in the default time
	 * zone.
	 */
	public static String getFormatedDateString(long d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(d));
	}
	
	/**
	 * Gregorian rule: 2000 is leap because it divides by 400, 1900 is not, and 2024 is.
	 */
	public static boolean isLeap(int year)
	{
	    return ( (year % 100 == 0 && year % 400 == 0) || (year % 100 != 0 && year % 4 == 0) );
	}
	
	/**
	 * month is 1-based: (2024, 2) gives 29 and (2023, 2) gives 28, while any month outside 1 to 12
	 * gives 0.
	 */
	public static int getMonthDays(int year, int month) {
		int days = 0;
		int FebDay = 28;
		if(Utility.isLeap(year)) {
			FebDay = 29;
		}
		switch(month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			days = FebDay;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		}
		return days;
				
	}
	
	
	/**
	 * One day-level entry (type 0) per credit date string, with the date as both key and display
	 * text, in the order DB returns them.
	 */
	public static ArrayList<Entry> buildDateEntries(final Context context){
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		DB db = DB.getInstance(context);
		ArrayList<String> strings = db.getAllCreditDatesList();
		for (String key : strings) {
			Entry entry = new Entry();
			entry.type = 0;
			entry.key = key;
			entry.display = key;
			entrys.add(entry);
		}
		
		return entrys;
	}
	
	/**
	 * Same as the single-argument overload, limited to the credit dates DB returns for min and
	 * max.
	 */
	public static ArrayList<Entry> buildDateEntries(final Context context, long min, long max){
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		DB db = DB.getInstance(context);
		ArrayList<String> strings = db.getCreditDatesList(min, max);
		for (String key : strings) {
			Entry entry = new Entry();
			entry.type = 0;
			entry.key = key;
			entry.display = key;
			entrys.add(entry);
		}
		
		return entrys;
	}
	
	/**
	 * Builds one month-level entry (type 1) per distinct year and month, walking the dates in
	 * reverse of the order DB returns them. Keys drop zero padding, so "2024-03-05" gives key
	 * "2024-3" and display 2024年3月; minTimeStamp is midnight on the 1st and maxTimeStamp the start
	 * day of the next month. Returns null when any date string fails to parse, which makes
	 * buildMonthEntrys fall back to timestamps.
	 */
	public static ArrayList<Entry> buildMonthEntriesByKey(final Context context,int acType) {
		DB db = DB.getInstance(context);
		ArrayList<String> temp = db.getAllCreditDatesList();
		ArrayList<String> strings = new ArrayList<String>();
		for (int i=temp.size() - 1;i >= 0;i--) {
			strings.add(temp.get(i));
		}
		
		ArrayList<Entry> entrys = null;
		try {
			entrys = new ArrayList<Entry>();
			HashMap<String, Boolean> monthDict = new HashMap<String, Boolean>();
			for (String string : strings) {
				String[] tmp = string.split("-");
				int year = Integer.parseInt(tmp[0]);
				int month = Integer.parseInt(tmp[1]);
				int day = Integer.parseInt(tmp[2]);
				
				
				String key = year + "-" + month;
				if (!monthDict.containsKey(key)) {
					Entry entry = new Entry();
					entry.ac_type = acType;
					entry.display = year+"年"+month+"月";
					entry.isCompat = true;
					entry.key = key;
					entry.type = 1;
					
					Calendar minTime = Calendar.getInstance();
					minTime.set(year, month -1 , 1);
					minTime.set(Calendar.HOUR_OF_DAY, 0);
					minTime.set(Calendar.MINUTE, 0);
					minTime.set(Calendar.SECOND, 0);

					entry.minTimeStamp = minTime.getTimeInMillis();

					// December wraps to January of the next year, since (12 - 1 + 1) % 12 is 0;
					// hour, minute and second stay at zero from above.
					if (month == 12) {
						minTime.set(year + 1, (month - 1 + 1) % 12, MONTH_START_DATE);
					} else {
						minTime.set(Calendar.MONTH, month);
						minTime.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
					}

					entry.maxTimeStamp = minTime.getTimeInMillis();
					entrys.add(entry);
					monthDict.put(key, true);
				}
			}
		} catch (Exception ex) {
			entrys = null;
			ex.printStackTrace();
		}
		return entrys;
	}
	
	/**
	 * Splits the span between the earliest and latest credit timestamps for acType into accounting
	 * months starting on MONTH_START_DATE, each from one start up to the next. An empty list comes
	 * back when DB has no span. Example: start day 10, credits from 15 January to 20 March give 10
	 * Jan–10 Feb, 10 Feb–10 Mar and 10 Mar–10 Apr, shown as months 1, 2 and 3; the next start, 10
	 * April, lies past the latest credit and ends the loop.
	 */
	public static ArrayList<Entry> buildMonthEntrysByTimeStamp(final Context context, int acType) {
		ArrayList<Entry> entrys = new ArrayList<Entry>();
		DB db = DB.getInstance(context);
		long[] minMax = db.getCreditMaxMinTimeStamp(acType);
		if(minMax == null) {
			return entrys;
		}
		long timeMin = minMax[0];
		long timeMax = minMax[1];
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMin);
		String formatString = "%d年%d月";
		int year1 = calendar.get(Calendar.YEAR);
		int month1 = calendar.get(Calendar.MONTH);
		int day1 = calendar.get(Calendar.DAY_OF_MONTH);
		
		int nextYear = year1;
		int nextMonth = month1;
		// When the first credit comes before that month's start day, a partial period from the
		// first credit up to the start day comes first. It belongs to the previous accounting
		// month, so the 0-based month1 displays as that month's 1-based number, with January
		// wrapping to December of the year before. It is added without a hasCredits check because
		// it begins at the first credit.
		if(day1 < MONTH_START_DATE) {
			Entry e0 = new Entry();
			calendar.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			e0.ac_type = acType;
			e0.type = 1;
			e0.key = year1+"-"+month1;
			e0.minTimeStamp = timeMin;
			e0.maxTimeStamp = calendar.getTimeInMillis();
			if(MONTH_START_DATE > 1) {
				e0.showSub = true;
			}
			e0.display = month1 == 0 ? String.format(formatString, year1 - 1, 12) : String.format(formatString, year1, month1);
			entrys.add(e0);
			nextYear = calendar.get(Calendar.YEAR);
			nextMonth = calendar.get(Calendar.MONTH);
			day1 = calendar.get(Calendar.DAY_OF_MONTH);
		}
		
		
		while(true) {
			Entry entry = new Entry();
			entry.ac_type = acType;
			entry.type = 1;
			
			calendar.set(nextYear, nextMonth, MONTH_START_DATE);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			long timeMinEach = calendar.getTimeInMillis();
			// Stops once a period would start after the latest credit; a period starting exactly
			// at timeMax is still built.
			if (timeMinEach > timeMax) {
				break;
			}
			
			year1 = calendar.get(Calendar.YEAR);
			month1 = calendar.get(Calendar.MONTH);
			day1 = calendar.get(Calendar.DAY_OF_MONTH);
			entry.key = year1+"-"+month1;
			entry.minTimeStamp = timeMinEach;
			

			if (nextMonth == 11) {
				calendar.set(year1 + 1, (month1 + 1) % 12, MONTH_START_DATE);
			} else {
				calendar.set(Calendar.MONTH, month1+1);
				calendar.set(Calendar.DAY_OF_MONTH, MONTH_START_DATE);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			long time2 = calendar.getTimeInMillis();
			entry.maxTimeStamp = time2;
			
			nextYear = calendar.get(Calendar.YEAR);
			nextMonth = calendar.get(Calendar.MONTH);
			day1 = calendar.get(Calendar.DAY_OF_MONTH);
			// The key is overwritten with the year and 0-based month of the period's end,
			// replacing the one set from its start.
			entry.key = nextYear+"-"+nextMonth;
			if(MONTH_START_DATE > 1) {
				entry.showSub = true;
			}
			
			entry.display = String.format(formatString, year1, month1+1);
			
			// Periods with no credits are skipped, so months without records leave no entry.
			if(db.hasCredits(entry.minTimeStamp, entry.maxTimeStamp))
				entrys.add(entry);
		}
		
		return entrys;
	}
	
	/**
	 * With calendar months it tries the date-string grouping first and falls back to timestamp
	 * periods only when that returns null; any other start day always uses timestamp periods.
	 */
	public static ArrayList<Entry> buildMonthEntrys(final Context context,int acType) {
		ArrayList<Entry> entries = null;
		if (MONTH_START_DATE == 1) {
			entries = buildMonthEntriesByKey(context, acType);
			if(entries == null) { 
				//exception happened maybe date format wrong
				entries = buildMonthEntrysByTimeStamp(context, acType);
			}
		} else {
			entries = buildMonthEntrysByTimeStamp(context, acType); 
		}
		return entries;
	}
	
	/**
	 * Formats the range from min up to the exclusive max as "M月d日~M月d日". Taking six hours off max
	 * turns an exclusive midnight end into the day before: 1 March to 1 April prints 3月1日~3月31日.
	 */
	public static String buildDateInterval(long min, long max) {
		String template = "M月d日";
		String format = "%s~%s";
		SimpleDateFormat sdf = new SimpleDateFormat(template);
		String interval = String.format(format, sdf.format(new Date(min)), sdf.format(new Date(max-1000*60*60*6)));
		return interval;
	}
	
	/**
	 * Returns the points stored for pkgName in the ledger file, after moving the file from its old
	 * folder, or 0 when the file, its content or the package is absent. Records are
	 * "package,points" separated by '#'; the first matching record wins, and a record without a
	 * number after the comma throws.
	 */
	public static int getLocalPluginPoints(Context context, String pkgName) {
		movePluginPointsFile(context);
		
		int points = 0;
		File root1 = Environment.getExternalStorageDirectory();
		File targetDir = new File(root1.getAbsolutePath() + "/AccountRecorder/.cache");
		File file = new File(targetDir, "app_points.cfg");
		if(file.exists()) {
			String content = FileUtils.readFile(file);
			if(!TextUtils.isEmpty(content)) {
				String [] pkgs = content.split("#");
				if(pkgs != null) {
					for (int i=0;i < pkgs.length;i++) {
						String pkg = pkgs[i];
						String [] items = pkg.split(",");
						if(items[0].equals(pkgName)) {
							return Integer.parseInt(items[1]);
						}
					}
				}
			}
		}
		return points;
	}
	
	
	/**
	 * Moves app_points.cfg from AccountRecorder/cache to AccountRecorder/.cache and then deletes
	 * the old folder, which File.delete only manages when it is empty. Returns the rename result,
	 * or false when the old folder doesn't exist.
	 */
	public static boolean movePluginPointsFile(Context context) {
		boolean result = false;
		File root1 = Environment.getExternalStorageDirectory();
		File targetDir = new File(root1.getAbsolutePath() + "/AccountRecorder/cache");
		if(targetDir.exists()) {
			File file = new File(targetDir, "app_points.cfg");
			
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath() + "/AccountRecorder/.cache");
			if(!dir.exists()) {
				dir.mkdirs();
			}
			File targetFile = new File(dir, "app_points.cfg");
			result = file.renameTo(targetFile);
			
			File oldDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/AccountRecorder/cache");
			oldDir.delete();
		}
		
		return result;
	}
	/**
	 * Sums the points of every record in the ledger; an empty or missing file gives 0 and a
	 * malformed record throws.
	 */
	public static int getLocalPLuginTotalPoints(Context context) {
		movePluginPointsFile(context);
		
		int totalPoints = 0;
		File root1 = Environment.getExternalStorageDirectory();
		File targetDir = new File(root1.getAbsolutePath() + "/AccountRecorder/.cache");
		File file = new File(targetDir, "app_points.cfg");
		if(file.exists()) {
			String content = FileUtils.readFile(file);
			if(!TextUtils.isEmpty(content)) {
				String [] pkgs = content.split("#");
				if(pkgs != null) {
					for (int i=0;i < pkgs.length;i++) {
						String pkg = pkgs[i];
						String [] items = pkg.split(",");
						totalPoints += Integer.parseInt(items[1]);
					}
				}
			}
		}
		return totalPoints;
	}
	
	/**
	 * Adds points to pkgName's record, or appends a new record, and rewrites the whole file.
	 * Example: "a,5#b,3#" plus 2 for b becomes "a,5#b,5#", while plus 4 for c becomes
	 * "a,5#b,3#c,4", the new record last with no trailing '#', which the next rewrite adds. An
	 * empty file gets just "package,points". IO errors give false, and a malformed record throws.
	 */
	public static boolean addPluginPoints(Context context, String pkgName, int points) {
		
		movePluginPointsFile(context);
		
		File root1 = Environment.getExternalStorageDirectory();
		File targetDir = new File(root1.getAbsolutePath() + "/AccountRecorder/.cache");
		
		try {
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			
			String content = "";
			File file = new File(targetDir, "app_points.cfg");
			if (!file.exists()) {
				file.createNewFile();
			} else {
				content = FileUtils.readFile(file);
				if(content == null) {
					content = "";
				}
			}
			
			StringBuilder buffer = new StringBuilder();
			String [] pkgs = content.split("#");
			if(content.length() <= 0 || content.equals('#') || pkgs == null) {
				buffer.append(pkgName + "," + points);
			} else {
				boolean updated = false;
				for (int i=0;i < pkgs.length;i++) {
					String pkg = pkgs[i];
					String [] items = pkg.split(",");
					if(items[0].equals(pkgName)) {
						int newPoints = Integer.parseInt(items[1]) + points;
						pkg = pkgName + "," + newPoints; 
						updated = true;
						Log.w("Utility", "add points "+points+" to "+pkgName);
					}
					
					buffer.append(pkg);
					buffer.append('#');
				}
				
				if(!updated) {
					buffer.append(pkgName + "," + points);
				}
				
			}
			
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(buffer.toString().getBytes());
			fileOutputStream.close();		
			return true;
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Shares totalPoints among plugins in list order and replaces the ledger with the result: each
	 * plugin gets its full points while enough remain, and the first one asking for more takes
	 * what is left and ends the list. Example: 10 points over plugins worth 4, 5 and 3 writes
	 * "p1,4#p2,5#p3,1#". Nothing is written when totalPoints is zero or less.
	 */
	public static void initPluginPoints(Context context, ArrayList<Plugin> plugins, int totalPoints) {
		if(totalPoints <= 0) {
			return;
		}
		
		int leftPoints = totalPoints;
		movePluginPointsFile(context);
		
		File root1 = Environment.getExternalStorageDirectory();
		File targetDir = new File(root1.getAbsolutePath() + "/AccountRecorder/.cache");
		
		try {
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			
			File file = new File(targetDir, "app_points.cfg");
			if (!file.exists()) {
				file.createNewFile();
			} else {
				String content = FileUtils.readFile(file);
				if(content == null) {
				}
			}
			
			StringBuilder buffer = new StringBuilder();
			for (Plugin plugin : plugins) {
				if (leftPoints >= plugin.points) {
					buffer.append(plugin.pkgName);
					buffer.append(',');
					buffer.append(plugin.points);
					buffer.append("#");

					leftPoints = (leftPoints - plugin.points);
				} else {
					buffer.append(plugin.pkgName);
					buffer.append(',');
					buffer.append(leftPoints);
					buffer.append("#");
					break;
				}
			}
			
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(buffer.toString().getBytes());
			fileOutputStream.close();		
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * True when Build.DEVICE equals one of three fixed device codes.
	 */
	public static boolean isMeizuDevice() {
		return Build.DEVICE.equals("mx2") ||  Build.DEVICE.equals("mx")
				|| Build.DEVICE.equals("m9");
	}
	
	/**
	 * Opens a fixed store URI with ACTION_VIEW; startActivity throws ActivityNotFoundException
	 * when no app handles that scheme.
	 */
	public static void showVipApp(Activity contex) {
		Uri uri = Uri.parse("mstore:http://app.meizu.com/phone/apps/4e6eb060466943b79b486ba778f37fc5");
		Intent it = new Intent(Intent.ACTION_VIEW,uri);
		contex.startActivity(it);
	}
	
	/**
	 * Returns the installed versionCode of pkgName, or -1 when the package isn't found or the
	 * lookup throws.
	 */
	public static int getApkVersionCode(Context context, String pkgName) {
		int version = -1;
		
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(pkgName, 0);
			version = info.versionCode;
		} catch(Exception e) {
			e.printStackTrace();
		}
				
		return version;
	}
	
	
	/**
	 * Warns, at most once every 24 hours after a warning, when this accounting month's spending in
	 * newAddCategory or in total exceeds its budget; both warnings can fire in one call. Each
	 * shows a notification opening BudgetManagerActivity, stores the time under
	 * last_notify_over_budget and adds a Message. The default for that key is one day ago, so the
	 * first call is never held back. It always returns 0.
	 */
	public static int checkOverBudget(Context context,String newAddCategory) {
		long last_notify_over_budget = Utility.getSharedPrefrenceLongValue(context, "last_notify_over_budget",System.currentTimeMillis() - 1000 * 60 * 60 * 24);
		boolean budget_notify_enable = Utility.getSharedPrefrenceBooleanValue(context, "over_budget", true);
		
		if(budget_notify_enable) {
			if(System.currentTimeMillis() - last_notify_over_budget >= 1000*60*60*24) {
				DB db = DB.getInstance(context);
				
				ArrayList<Entry> entrys = buildMonthEntrys(context, -1);
				if(entrys != null && entrys.size() >0) {
					// The last entry of the month list sets the period whose category spending is
					// read.
					Entry entry = entrys.get(entrys.size() - 1);
					HashMap<String, Double> map = db.getCategoryStatisticsByMonth(TYPE_SPEND, entry.minTimeStamp, entry.maxTimeStamp);
					
					SQLiteDatabase sqliteDatabase = db.getSqLiteDatabase();
					
					String categoryName = newAddCategory;
					
					
					// The left join yields a row whenever a category of type 1 with that name
					// exists; bid reads as 0 when the category has no budget, since a NULL column
					// reads as 0, and that case is skipped.
					String sql = "select Budget._id as bid, Budget.amount as amount from GoodsCategory left join Budget on GoodsCategory._id = Budget.category where GoodsCategory.type = 1 and GoodsCategory.name = ?";
					Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{categoryName});
					if(cursor != null) {
						if(cursor.moveToFirst()) {
							if(map.containsKey(categoryName)) {
								double actualSpend = map.get(categoryName);
								
								int bid = cursor.getInt(cursor.getColumnIndex("bid"));
								if(bid != 0) {
									double budget = cursor.getDouble(cursor.getColumnIndex("amount"));
									double result = budget - actualSpend;
									if(result < 0 ) {
										String title = "预算超支提醒";
										String summary = String.format("您这个月 %s 已经超支 %.2f 了！", categoryName, -result);
										NotificationHelper.showNotification(context, title, summary, BudgetManagerActivity.class);
										saveToSharedPrefrence(context, "last_notify_over_budget", System.currentTimeMillis());
										Message msg = Message.createMessageFromNotification(title, summary, BudgetManagerActivity.class,null);
										addMessage(context, db, msg);
									}
								}
							}
							
						}
						cursor.close();
					}
					
					
					// The total check uses doStatisticsByDate's monthSpend, so it follows that
					// method's date selection; the overall budget is the Budget row with category
					// -1, and no row or an amount of 0 turns the check off.
					HashMap<String, Double> statsMonth = doStatisticsByDate(context);
					double monthSpend =  statsMonth.get("monthSpend");
					
					Budget budgetItem = (Budget) db.query(Budget.class, "category=?", new String[]{String.valueOf(-1)});
					double budgetTotal = budgetItem == null ? 0 : budgetItem.amount;
					double result = budgetTotal - monthSpend;
					if(budgetTotal != 0) {
						if(result < 0) {
							String title = "预算超支提醒";
							String summary = String.format("您这个月总预算已经超支 %.2f 了！", -result);
							NotificationHelper.showNotification(context, title, summary, BudgetManagerActivity.class);
							saveToSharedPrefrence(context, "last_notify_over_budget", System.currentTimeMillis());
							Message msg = Message.createMessageFromNotification(title, summary, BudgetManagerActivity.class,null);
							addMessage(context, db, msg);
						}
					}
					
				}
			}
		}
		return 0;
	}
	
	/**
	 * The message is stored first so that the unread count cached under all_unread_msg_count
	 * includes it.
	 */
	public static void addMessage(Context context, DB db, Message msg) {
		db.addEntity(msg);
		
		int count = db.getAllItemCount(Message.class, "read=0");
		Utility.saveToSharedPrefrence(context, "all_unread_msg_count", count);
	}
	
	/**
	 * Opens a chat with the account number uin through a custom URI scheme, attaching extraText as
	 * Base64, or a web page when no app handles that URI. Returns 0 when an activity was started,
	 * -1 for an empty uin, -3 when it is shorter than 5 characters, -4 when it contains a
	 * non-digit, and -2 when neither URI resolves.
	 */
	public static int startQQWPA(Context context, String uin, String extraText) {
		int result = 0;
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		if (TextUtils.isEmpty(uin)) {
			result = -1;
		} else if (uin.length() >= 5) {
	
			for (int i = 0; i < uin.length(); i++) {
				if (!Character.isDigit(uin.charAt(i))) {
					return -4;
				}
			}
			
			String encodedStr = "";
			
			if(!TextUtils.isEmpty(extraText)) {
				encodedStr = Base64.encodeToString(extraText.getBytes(), Base64.NO_WRAP);
			}
			Uri data = Uri.parse(String.format("mqqwpa://im/chat?chat_type=wpa&uin=%1$s&version=1&src_type=app&attach_content=%2$s", uin, encodedStr));
			intent.setData(data);

			
			PackageManager pkgManager = context.getPackageManager(); 
			// queryIntentActivities checks for a handler first, so startActivity is never called
			// on an intent nothing can handle.
			List<ResolveInfo> resolveInfo = pkgManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if(resolveInfo.size() > 0) {
				context.startActivity(intent); 
			} else {
				intent.setData(Uri.parse("http://www.myapp.com/forward/a/45592?g_f=990935")); 
				resolveInfo = pkgManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if(resolveInfo.size() > 0) {
					context.startActivity(intent); 
				} else {
					result = -2;
				}
			}
			
			

		} else {
			result = -3;
		}
		
		return result;
	}
	

	
	/*
	 * Fetches message center entries newer than sinceTime (milliseconds).
	 */
	public static JSONObject getMessagesFromServer(long sinceTime) {
		// Requests at most 10 entries of type 0 newer than sinceTime and parses the reply as JSON;
		// any failure, network or parsing, gives null.
		JSONObject result = null;
		
		try {
			HttpClient httpClient = new HttpClient();
			String URL = "http://accountrecorder.example/messagecenter/getMsgs.php?timestamp=%d&type=%d&count=%d";
			int type = 0;
			int count = 10;
			
			URL = String.format(URL, sinceTime,type,count);
			Response response = httpClient.get(URL, false);
			result = response.asJSONObject();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
}
