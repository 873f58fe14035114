/*
 * A stand-in for Umeng's update SDK (com.umeng.update.UmengUpdateAgent), which no registry here
 * serves. There is no update server here, so a check always answers "no update" (status 1), or
 * "not on WIFI" (status 2) while updates are WIFI only and the network is not WIFI.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.common.net.a;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent";

    private static final int STATUS_HAS_UPDATE = 0;
    private static final int STATUS_NO_UPDATE = 1;
    private static final int STATUS_NONE_WIFI = 2;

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
        int status;
        if (sUpdateOnlyWifi && !isWifi(context)) {
            status = STATUS_NONE_WIFI;
        } else {
            status = STATUS_NO_UPDATE;
        }
        UpdateResponse response = new UpdateResponse(false, installedVersion(context), null, null);
        Log.d(TAG, "update check: status " + status + ", version " + response.version);
        UmengUpdateListener listener = sListener;
        if (listener != null) {
            listener.onUpdateReturned(status, response);
        }
    }

    /** Asks the user to download the offered version; yes starts the download. */
    public static void showUpdateDialog(final Context context, final UpdateResponse response) {
        if (response == null || !response.hasUpdate || TextUtils.isEmpty(response.path)) {
            Log.d(TAG, "nothing to update");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本 " + (response.version == null ? "" : response.version));
        builder.setMessage(response.updateLog == null ? "" : response.updateLog);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = context.getPackageName() + "_" + response.version;
                new a(context, "update", name, response.path, null).a();
            }
        });
        builder.setNegativeButton("以后再说", null);
        builder.show();
    }

    private static boolean isWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            // 没有权限等情况按非WIFI处理
            Log.w(TAG, "network state unknown", e);
            return false;
        }
    }

    private static String installedVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
