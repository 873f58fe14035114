/*
 * Starts AccountService on every broadcast it receives unless the "boot_start_service" setting is
 * false, with true passed as the setting's default.
 */
package org.soltador.accountrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.soltador.accountrecorder.provider.DB;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DB db = DB.getInstance(context) ;
		boolean bootStartService = db.getBooleanSetting("boot_start_service", true);
		if(bootStartService) {
			Intent i = new Intent(context, AccountService.class) ;
			context.startService(i) ;
		} 
		
	}
	
	public void listTask(Context context) {
		
	}
	
	
}
