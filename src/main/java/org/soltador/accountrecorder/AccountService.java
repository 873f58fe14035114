/*
 * Runs in the background to arm the app's alarms and pull remote data. onCreate posts init to the
 * service's handler one second later. init walks a ServiceIniter through fixed steps in order:
 * register the DB receiver, arm or cancel the backup alarm, arm the daily check, schedule stored
 * events, start throttled worker threads for plugins and messages, register the background-task
 * receiver and post a widget refresh. Alarms reuse PendingIntents keyed by action and request
 * code, so arming again replaces the earlier alarm and cancel finds it. onDestroy drops pending
 * handler work and unregisters what was registered.
 */
package org.soltador.accountrecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.messagecenter.Message;
import org.soltador.accountrecorder.messagecenter.MessageTab;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.WidgetProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记账服务
 */

public class AccountService extends Service {
	private static final String TAG = "AccountService";
	public static final String ACTION_AUTO_BACKUP = "action_auto_backup";
	public static final String ACTION_DB_NEED_CHANGE = "org.soltador.accountrecorder.ACTION_DB_NEED_CHANGE" ;
	
	public static final String ACTION_WAKEUP_ALARM = "org.soltador.accountrecorder.ACTION_WAKEUP_ALARM" ;
	public static final String ACTION_REPEAT_ALARM = "org.soltador.accountrecorder.ACTION_REPEAT_ALARM" ;  
	public static final String ACTION_REPEAT_ALARM_DAY = "org.soltador.accountrecorder.ACTION_REPEAT_ALARM_DAY" ;  
	public static final String ACTION_EVENT_WAKEUP = "org.soltador.accountrecorder.ACTION_EVENT_WAKEUP" ;
	public static final String ACTION_EVENT_REPEAT = "org.soltador.accountrecorder.ACTION_EVENT_REPEAT" ;
	/**
	 * Created lazily in the background-task step; a non-null value is what tells onDestroy to
	 * unregister it.
	 */
	BackgroundTaskReceiver mBackgroundTaskReceiver ;
	/**
	 * Bound to the looper of the thread that constructs the service, so posted runnables such as
	 * init and the widget refresh run on that thread.
	 */
	Handler mHandler = new Handler() ;
	DBReceiver mDbReceiver = new DBReceiver() ;
	/**
	 * Guards unregisterReceiver in onDestroy, which throws for a receiver that was never
	 * registered.
	 */
	boolean mDbReceiverRegistered = false ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Schedules a one-shot wake-up alarm at the next occurrence of the "alarm_backup_time"
	 * setting; AlarmReceiver re-arms it each day after it fires.
	 */
	void initAutoBackupAlarm() {
		
		Log.e(TAG, "initAutoBackupAlarm") ;
        //初始化自动备份
		
        Intent intent = new Intent(ACTION_WAKEUP_ALARM) ;
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) ;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE) ;
        DB db = DB.getInstance(this) ;
        Date d = new Date(System.currentTimeMillis()) ;
        String backupTime = db.getSetting("alarm_backup_time") ;
        // The setting is expected as hour:minute; any other form makes split indexing or parseInt
        // throw.
        String[] time = backupTime.split(":") ;
        int hour = Integer.parseInt(time[0]) ;
        int minutes = Integer.parseInt(time[1]) ;
        //今天的备份时间已过，则安排在明天
        long trigger = 0 ;
        // Example with backup time 21:30: at 22:10, or at 21:30 exactly, today's slot has passed,
        // so the alarm goes to 21:30 tomorrow; at 20:00 it goes to 21:30 today. Seconds and
        // milliseconds are kept from the current time.
        if(d.getHours() > hour || (d.getHours() == hour && d.getMinutes() >= minutes)) {
        	d.setHours(hour) ;
        	d.setMinutes(minutes) ;
        	Calendar calendar = Calendar.getInstance() ;
        	calendar.setTime(d);
        	// Calendar is lenient by default, so adding one to the last day of the year rolls into
        	// the next year.
        	calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1) ;
        	trigger = calendar.getTimeInMillis() ;
        } else {
        	d.setHours(hour) ;
        	d.setMinutes(minutes) ;
        	trigger = d.getTime() ;
        }
        am.set(AlarmManager.RTC_WAKEUP, trigger, sender) ;
	}
	
	
	@Override
	public void onDestroy() {
		// Drops a still-pending init or widget refresh so neither runs on a destroyed service.
		mHandler.removeCallbacksAndMessages(null) ;
		if(mBackgroundTaskReceiver != null) {
			unregisterReceiver(mBackgroundTaskReceiver);
		}
		if(mDbReceiverRegistered) {
			unregisterReceiver(mDbReceiver);
			mDbReceiverRegistered = false ;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Runnable r = new Runnable() {
			public void run() {
				init() ;
			}
		} ;
		
		// init runs one second after creation, posted to the handler rather than run inside
		// onCreate.
		mHandler.postDelayed(r, 1000) ;
		
	}
	

	/**
	 * Sorts each stored event by the current time: future events get a wake-up alarm at their
	 * start, running ones get a repeat alarm and an immediate borrow/return check, and the rest
	 * are cancelled. A start or end exactly equal to the current time falls into the cancel
	 * branch.
	 */
	private void startEvents(DB db) {
		ArrayList<Event> events = db.query(Event.class);
		long current_time = System.currentTimeMillis() ;
		for(Event event : events) {
			Log.e(TAG, "startEvents event.start_time=" + event.start_time 
					+ ", event.end_time=" + event.end_time + ",current_time=" + current_time );
			if(event.start_time > current_time) {
				//还没开始
				Utility.startEventWakeUp(this, event) ;
				
			} else if( event.start_time < current_time && current_time < event.end_time){
				Utility.startEventRepeat(this, event, current_time);
				
				Utility.checkBorrowReturnEvents(this, event.ref_id) ;
			} else {
				Utility.cancelEvent(db.getContext(), event);
			}
		}
		
		
	}
	
	/**
	 * Same refresh as the getPlugins step, but without its 48-hour throttle or timestamp update; a
	 * null plugin list leaves the icon cache alone.
	 */
	private void getPluginList() {
		PluginHelper helper = PluginHelper.getInstance(this) ;
		ArrayList<Plugin> plugins = helper.startGetPluginsConfig() ;
		if(plugins != null) {
			//存在新插件或有插件更新
			File icon_cache_dir = new File(getFilesDir(), "plugin_icon_cache") ;
			if(icon_cache_dir.exists()) {
				//清除缓存
				for(Plugin p : plugins) {
					// Cached icons are files named by plugin id; deleting them leaves no stale
					// icon file for a plugin in the returned list.
					File old_icon = new File(icon_cache_dir, String.valueOf(p.id)) ;
					if(old_icon.exists())
						old_icon.delete() ;
				}
			}
		}
	}
	
	public void init() {
		ServiceIniter i = new ServiceIniter(this) ;
		i.start() ;
	}

	/**
	 * Runs the init steps in a fixed order through the mutual recursion of start and next: each
	 * start runs the current step and then advances, until the step number passes STEP_OTHER and
	 * the default branch stops. Steps that spawn threads do not wait for them, so later steps
	 * begin before that network work ends.
	 */
	class ServiceIniter {
		public static final int STEP_INIT_EVENTS = 0 ;
		public static final int STEP_PULL_PLUGINS = 1 ;
		public static final int STEP_GET_MESSAGECENTER_MSGS = 2 ;
		public static final int STEP_INIT_PLUGIN_POINTS = 3 ;
		public static final int STEP_BACKGROUND_TASK = 4 ;
		public static final int STEP_INIT_AD_CONFIG = 5 ;
		
		public static final int STEP_OTHER = 6 ;
		
		int mCurrentStep = STEP_INIT_EVENTS ;
		Context mContext ;
		public ServiceIniter(Context context) {
			mContext = context ;
		}
		
		private void next() {
			mCurrentStep ++ ;
			start() ;
		}
		
		public void start() {
			boolean next = true ;
			switch(mCurrentStep) {
			case STEP_INIT_EVENTS:
				initEvents() ;
				break ;
			case STEP_PULL_PLUGINS:
				getPlugins() ;
				break ;
			case STEP_GET_MESSAGECENTER_MSGS:
				initMessageCenter() ;
				break ;
			case STEP_INIT_PLUGIN_POINTS:
				initPluginPoints() ;
				break ;
			case STEP_BACKGROUND_TASK:
				initBackgroundTask() ;
				break ;
			// Does nothing for this step, but the chain still advances past it.
			case STEP_INIT_AD_CONFIG:
				break ;
			case STEP_OTHER:
				initOther() ;
				break ;
			default:
				// Reached at step 7, right after STEP_OTHER, which ends the chain.
				next = false ;
			}
			
			if(next) 
				next() ;
			
		}

		private void initEvents() {
			
			// The flag set right after registration lets onDestroy unregister only a receiver that
			// really was registered.
			IntentFilter filter = new IntentFilter(ACTION_DB_NEED_CHANGE) ; 
			registerReceiver(mDbReceiver, filter);
			mDbReceiverRegistered = true ;
			
			DB db = DB.getInstance(mContext) ;
			startAutoBackup(db);
			
			
			startCheckVeryDay() ;
			
			startEvents(db) ;
			
		}
		
		private void getPlugins() {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) ;
					SharedPreferences sp = getSharedPreferences("setting", 0) ;
					long lastGetPluginsTime = sp.getLong("lastGetPluginsTime", 0L) ;
					
					long current = System.currentTimeMillis() ;
					
					// Fetches at most once per 48 hours (172,800,000 ms); the stored time is
					// updated only when a plugin list came back, so a null result is retried on
					// the next start.
					if((current - lastGetPluginsTime) > (1000l * 3600 * 48)) {
						//48小时候获取一次
					} else {
						return ;
					}
					
					Log.d(TAG, "startGetPluginsConfig");
					PluginHelper helper = PluginHelper.getInstance(AccountService.this) ;
					ArrayList<Plugin> plugins = helper.startGetPluginsConfig() ;
					
					if(plugins != null) {
						//存在新插件或有插件更新
						File icon_cache_dir = new File(getFilesDir(), "plugin_icon_cache") ;
						if(icon_cache_dir.exists()) {
							//清除缓存
							for(Plugin p : plugins) {
								File old_icon = new File(icon_cache_dir, String.valueOf(p.id)) ;
								if(old_icon.exists())
									old_icon.delete() ;
							}
						}
						
						sp.edit().putLong("lastGetPluginsTime", current).commit() ;
					}
					
				}
			}) ; 
			t.start() ;
			
		}
		
		private void initMessageCenter() {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) ;
					long lastTime = Utility.getSharedPrefrenceLongValue(mContext, "last_time_get_msgcenter_msgs", 0L) ;
					long current = System.currentTimeMillis() ;
					// Message fetch runs at most once per 24 hours (86,400,000 ms).
					if((current - lastTime) < 1000 * 3600 * 24)
						return ;
					
					JSONObject result = Utility.getMessagesFromServer(lastTime) ;
					try {
						ArrayList<MessageTab> tabs = new ArrayList<MessageTab>() ;
						// A null server result or a missing key throws here and lands in the
						// catch, leaving the stored fetch time unchanged so the next start tries
						// again.
						JSONArray ja = result.getJSONArray("tabs") ;
						for(int i=0; i< ja.length(); i++) {
							JSONObject tab = ja.getJSONObject(i) ;
							MessageTab mt = new MessageTab() ;
							mt.title = tab.getString("name") ;
							mt.type = tab.getInt("type") ;
							tabs.add(mt) ;
						}
						
						ja = result.getJSONArray("list") ;
						ArrayList<Message> messages = new ArrayList<Message>() ;
						int count = ja.length() ;
						long currentTime = System.currentTimeMillis() ;
						// Messages older than seven days (604,800,000 ms, still within int range)
						// are stored as already read so they do not add to the unread count.
						long duringWeek = currentTime - (1000 * 3600 * 24 * 7) ;
						
						for(int i=0; i< count; i++) {
							JSONObject jo = ja.getJSONObject(i) ;
							Message m = (Message) Message.createFromJson(Message.class, jo) ;
							if(m.timestamp < duringWeek)
								m.read = 1 ;
							messages.add(m) ;
						}
						
						// Saved before the database writes, so a failure while storing still
						// counts as a completed fetch.
						Utility.saveToSharedPrefrence(mContext, "last_time_get_msgcenter_msgs", System.currentTimeMillis());
						if(mHandler == null) {
							mHandler = new Handler(Looper.getMainLooper()) ;
						}
						
						DB db = DB.getInstance(mContext) ;
						for(Message m : messages) {
							// Messages are deduplicated by timestamp alone; of two messages
							// sharing a timestamp only the first one stored is kept.
							boolean exist = db.has(Message.class, "timestamp=?", new String[]{String.valueOf(m.timestamp)}) ;
							if(!exist)
								db.addEntity(m) ;
						}
						
						// The unread total covers every stored message, not just this batch, and
						// is published through shared preferences plus the "has_new_msgs"
						// broadcast.
						int unreadCount = db.getAllItemCount(Message.class, "read=0") ;
						
						Utility.saveToSharedPrefrence(mContext, "all_unread_msg_count", unreadCount);
						
						Intent intent = new Intent("has_new_msgs") ;
						sendBroadcast(intent) ;
						
					} catch(Exception e) {
						e.printStackTrace() ;
					}
				}
			}) ;
			t.start() ;
		}
		
		private void initPluginPoints() {
			
		}
		
		private void initBackgroundTask() {
			if(mBackgroundTaskReceiver == null)
				mBackgroundTaskReceiver = new BackgroundTaskReceiver() ;
			
			IntentFilter backgroudReceiverIntentFilter = new IntentFilter("org.soltador.accountrecorder.vip.action.backgroud_task") ;
			registerReceiver(mBackgroundTaskReceiver, backgroudReceiverIntentFilter);
		}
		
		private void initOther() {
			// The widget refresh waits four seconds on the handler; onDestroy removes it if the
			// service stops first.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					WidgetProvider.updateWidget(AccountService.this) ;
				}
			}, 1000 * 4) ;
			
			
		}
		
	}
	
	/**
	 * Dispatches on the "task" extra: "total_budget" runs the over-budget check for the given
	 * category on the receiving thread, "get_plugin_list" refreshes plugins on a new thread, and
	 * any other value is ignored.
	 */
	private class BackgroundTaskReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String task = intent.getStringExtra("task") ;
			if(TextUtils.isEmpty(task))
				return ;
			
			if(task.equals("total_budget")) {
				String category = intent.getStringExtra("category") ;
				Utility.checkOverBudget(context, category) ;
			} else if(task.equals("get_plugin_list")) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						getPluginList() ;
					}
				}).start();
			}
			
		}
		
	}
	
	/**
	 * The backup alarm stays armed only when "alarm_backup_enabled" is exactly "1"; otherwise the
	 * PendingIntent built from the same action and request code 0 matches the one
	 * initAutoBackupAlarm and AlarmReceiver set, so cancel removes it.
	 */
	private void startAutoBackup(DB db) {
		String autoBackupSetting = db.getSetting("alarm_backup_enabled");
		if(TextUtils.isEmpty(autoBackupSetting) || !autoBackupSetting.equals("1")) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			
			Intent backup_intent = new Intent(ACTION_WAKEUP_ALARM) ;
			PendingIntent backup_sender = PendingIntent.getBroadcast(this, 0, backup_intent, PendingIntent.FLAG_UPDATE_CURRENT) ;
			am.cancel(backup_sender);	
			Log.d(TAG, "cancel auto backup");
			return ;
		}
		initAutoBackupAlarm() ;
	}
	
	private void startCheckVeryDay() {
		Log.e(TAG, "startCheckVeryDay") ;
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		Intent day_intent = new Intent(ACTION_REPEAT_ALARM_DAY) ;
		PendingIntent day_sender = PendingIntent.getBroadcast(this, 0, day_intent, PendingIntent.FLAG_UPDATE_CURRENT) ;
		long firstime = System.currentTimeMillis() ;
		// First fire is now, so each init triggers the daily check at once; reusing the same
		// PendingIntent replaces any earlier repeating alarm instead of adding another.
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstime, AlarmManager.INTERVAL_DAY, day_sender) ;
		
	}
	
	boolean hasRegisterReceiver(Intent intent) {
		return false ;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = 0 ;
		// A null intent gets only the default handling.
		if (intent == null) {
			ret = super.onStartCommand(intent, flags, startId);
		} else {
			DB db = DB.getInstance(this);
			String action = intent.getAction();
			
			if(!TextUtils.isEmpty(action)) {
				Log.d(TAG, "action=" + ACTION_AUTO_BACKUP);
				// Only ACTION_AUTO_BACKUP is acted on, re-reading the backup setting so a changed
				// preference takes effect at once; other actions just keep the service started.
				if(action.equals(ACTION_AUTO_BACKUP)) {
					startAutoBackup(db);
				}
			} 
			
			
			ret = super.onStartCommand(intent, flags, startId);
		}

		return ret ;
		
		
	}
}
