/*
 * Whenever this receiver gets a broadcast, it has the shared DB check its goods table first and
 * then initialise accounts.
 */
package org.soltador.accountrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.soltador.accountrecorder.provider.DB;

public class DBReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DB db = DB.getInstance(context);
        db.checkGoodsTable();
        db.initAccount();
    }
}
