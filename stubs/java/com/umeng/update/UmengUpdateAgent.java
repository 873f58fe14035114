/*
 * A stand-in for Umeng's update SDK (com.umeng.update.UmengUpdateAgent), which no registry here
 * serves. There is no update server here, so a check always answers "no update" (status 1), or
 * "not on WIFI" (status 2) while updates are WIFI only and the network is not WIFI.
 */
package com.umeng.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UmengUpdateAgent {
    // 与SDK一样, 默认只在WIFI下检查
    private static boolean sUpdateOnlyWifi = true;
    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    /** Checks for an update and tells the listener, if one is set, the result. */
    public static void update(Context context) {
        if (sListener != null) {
            sListener.onUpdateReturned(sUpdateOnlyWifi && !isWifi(context) ? 2 : 1, new UpdateResponse());
        }
    }

    /** update() never offers an update, so there is no dialog to show. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
