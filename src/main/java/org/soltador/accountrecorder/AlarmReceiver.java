/*
 * Handles the alarms the service arms, switching on the intent's action, which must be non-null
 * since equals is called on it first. The one-shot backup alarm runs a backup and, while backup
 * stays enabled, arms itself again for the same time tomorrow. The daily alarm shows reminders for
 * days without records and, when sync is on, for over seven days without a sync. Event alarms keep
 * a type-0 event's repeat alarm going inside its time window and delete the event row once outside
 * it.
 */
package org.soltador.accountrecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.Sync;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver" ;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction() ;
		Log.d(TAG, "onReceive action=" + action);
		
		if(action.equals(AccountService.ACTION_WAKEUP_ALARM)) {
			// The backup result is only logged; the next day's alarm is armed whether or not it
			// succeeded.
			boolean success = Utility.autoBackup2(context, "AlarmReceiver");
			if(!success) {
				Log.e(TAG, "autoBackup2 failed");
			}
			{
				DB db = DB.getInstance(context) ;
				//start another alarm for next day
				boolean backupEnabled = db.getBooleanSetting("alarm_backup_enabled", false) ;
				if(backupEnabled) {
					//set new alarm 
					//setup next day's alarm
					String backupTime = db.getSetting("alarm_backup_time") ;
					String[] time = backupTime.split(":") ;
			        int hour = Integer.parseInt(time[0]) ;
			        int minutes = Integer.parseInt(time[1]) ;
			        Date d = new Date(System.currentTimeMillis()) ;
			        // Example with backup time 21:30: firing at 21:30 today, the date is set to
			        // 21:30 today and then moved one day forward, so the next alarm is 21:30
			        // tomorrow, with the current seconds kept.
			        d.setHours(hour) ;
		        	d.setMinutes(minutes) ;
		        	
		        	Calendar calendar = Calendar.getInstance() ;
		        	calendar.setTime(d);
		        	calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1) ;
		        	//next day's schedule
		        	long trigger = calendar.getTimeInMillis() ;
		        	
		        	Intent next_day_intent = new Intent(AccountService.ACTION_WAKEUP_ALARM) ;
		            // Request code 0 and the same action match the PendingIntent the service uses,
		            // so this replaces rather than adds an alarm.
		            PendingIntent sender = PendingIntent.getBroadcast(context, 0, next_day_intent, PendingIntent.FLAG_UPDATE_CURRENT) ;
		            
		            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
				    am.set(AlarmManager.RTC_WAKEUP, trigger, sender) ;
				}
			}
		} else if(action.equals(AccountService.ACTION_REPEAT_ALARM)) {
			boolean success = Utility.autoBackup(context, "AlarmReceiver") ;
			if(!success) {
			}
		} else if(action.equals(AccountService.ACTION_REPEAT_ALARM_DAY)) {
			
			// checkRemind returns the day count to report; zero means no reminder is shown.
			int v = Utility.checkRemind(context) ;
			if(v != 0) {
				Log.e(TAG, "v=" + v);
				NotificationHelper.showNotification(context, String.format("您己经%d天没记账了", v), "可以通过在设置里关闭/开启记账提醒功能");
			}
			
			Sync sync = Sync.getInstance(context) ;
			if(sync.isSyncEnable()) {
				DB db = DB.getInstance(context) ;
				long lastSyncTime = db.getLongSetting("last_sync_time") ;
				long current = System.currentTimeMillis() ;
				// 604,800,000 ms is seven days since the stored last sync time.
				if((current - lastSyncTime) > 604800000L) {
					//一周没更新
					NotificationHelper.showNotification(context, "您已经超过7天没同步了", "为防止数据丢失，请同步");
				}
				
			}
			
		} else if(action.equals(AccountService.ACTION_EVENT_WAKEUP)) {
			int _id = intent.getIntExtra("_id", -1) ;
			int type = intent.getIntExtra("type", -1) ;
			long ref_id = intent.getLongExtra("ref_id", -1) ;
			long interval = intent.getLongExtra("interval", 0) ;
			long start_time = intent.getLongExtra("startTime", 0) ;
			long end_time = intent.getLongExtra("endTime", 0);
			
			// Only type 0 is handled; any other type, including the -1 default for a missing
			// extra, does nothing.
			switch(type) {
			case 0:
				long current = System.currentTimeMillis() ;
				if(current >= start_time && current < end_time) {
					//wake up and repeat
					Intent i = new Intent(AccountService.ACTION_EVENT_WAKEUP) ;
					i.putExtra("_id", _id) ;
					i.putExtra("type", type) ;
					i.putExtra("ref_id", ref_id) ;
					i.putExtra("interval", interval) ;
					i.putExtra("startTime", start_time) ;
					i.putExtra("endTime", end_time) ;
					
			        PendingIntent sender = PendingIntent.getBroadcast(context, _id, i, PendingIntent.FLAG_UPDATE_CURRENT) ;
			        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
			        am.cancel(sender);
			        am.setRepeating(AlarmManager.RTC_WAKEUP, current + interval, interval, sender) ;
			        
			        Utility.checkBorrowReturnEvents(context, ref_id);
				} else {
					// Outside the start-inclusive, end-exclusive window the event row is deleted
					// by _id and no alarm is re-armed.
					DB db = DB.getInstance(context) ;
					db.delete(Event.class, _id);
				}
				
				break ;
				default:break ;
			}
		} else if(action.equals(AccountService.ACTION_EVENT_REPEAT)) {
			int _id = intent.getIntExtra("_id", -1) ;
			int type = intent.getIntExtra("type", -1) ;
			long ref_id = intent.getLongExtra("ref_id", -1) ;
			long interval = intent.getLongExtra("interval", 0) ;
			long start_time = intent.getLongExtra("startTime", 0) ;
			long end_time = intent.getLongExtra("endTime", 0);
			
			switch(type) {
			case 0:
				long current = System.currentTimeMillis() ;
				if(current >= start_time && current < end_time) {
					//wake up and repeat
					PendingIntent sender = PendingIntent.getBroadcast(context, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT) ;
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) ;
					am.cancel(sender);
					am.setRepeating(AlarmManager.RTC_WAKEUP, current + interval, interval, sender) ;
					
					Utility.checkBorrowReturnEvents(context, ref_id);
				} else {
					DB db = DB.getInstance(context) ;
					db.delete(Event.class, _id);
				}
				
				break ;
			default:break ;
			}
			
			
		}
		
	}

	
}
