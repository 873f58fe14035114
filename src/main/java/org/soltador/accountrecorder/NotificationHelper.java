/*
 * Posts status-bar notifications that show the app name as ticker text, play the default
 * notification sound and disappear when tapped. The three static methods build the same
 * Notification and differ only in the intent opened on tap and in how notification ids and
 * PendingIntent request codes are chosen, which decides whether a new post replaces an earlier
 * one.
 */
package org.soltador.accountrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.Random;

import org.soltador.accountrecorder.ui.StartUpActivity;

public class NotificationHelper{
	
	/**
	 * Fixed id for the three-argument overload, so each of its posts replaces the previous one.
	 */
	public static final int ID = 10024;
	/**
	 * @param clsz for intent component's new activity to receive the notification action
	 */
	public static void showNotification(Context context, String title, String desc, Class<?> clsz) {
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon_min,
				context.getString(R.string.app_name), System.currentTimeMillis());
		// Assignment, not OR, so this is the only flag set.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent i = new Intent(context, StartUpActivity.class);
		// The tap target is always StartUpActivity; clsz travels only as its fully qualified name
		// under the "class" extra.
		i.putExtra("class", clsz.getName());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Random r = new Random();
		
		// A random request code makes each PendingIntent distinct, so earlier notifications keep
		// their own extras; FLAG_ONE_SHOT lets it fire once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, r.nextInt(), i, PendingIntent.FLAG_ONE_SHOT);
				
		n.setLatestEventInfo(context, title, desc, contentIntent);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		n.sound = alarmSound;
		// A second random id makes posts stack, but it is not returned, so callers cannot cancel
		// them by id.
		nm.notify(r.nextInt(), n);
	}

	public static void showNotification(Context context, String title, String desc) {
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon_min,
				context.getString(R.string.app_name), System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		
		Intent i = new Intent(context, StartUpActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
		// A constant request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
		PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
				
		n.setLatestEventInfo(context, title, desc, contentIntent);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		n.sound = alarmSound;
		nm.notify(ID, n);
	}
	
	public static void showEventNotification(Context context, int id, Intent i, String title, String desc){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon_min,
				context.getString(R.string.app_name), System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;
		// The caller's id is both request code and notification id, so reusing an id replaces that
		// notification and updates its intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, title, desc, contentIntent);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		n.sound = alarmSound;
		nm.notify(id, n);
	}
}
