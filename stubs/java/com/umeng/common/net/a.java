/*
 * A stand-in for Umeng's download helper (com.umeng.common.net.a, an obfuscated class name kept
 * because callers use it), which no registry here serves. a() downloads the url on a background
 * thread to <external files dir>/download/<name>.apk and then hands the file to the package
 * installer.
 */
package com.umeng.common.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class a {
    private static final String TAG = "UmengDownload";

    private final Context mContext;
    private final String mName;
    private final String mUrl;

    /**
     * @param type what the download is for, e.g. "update" (not used here)
     * @param name file name without ".apk"
     * @param url  where the apk is
     * @param listener the SDK's download listener; callers pass null
     */
    public a(Context context, String type, String name, String url, Object listener) {
        mContext = context.getApplicationContext();
        mName = name;
        mUrl = url;
    }

    /** Starts the download; returns at once. */
    public void a() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = download();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "download of " + mUrl + " failed", e);
                }
            }
        }).start();
    }

    private File download() throws IOException {
        File file = new File(mContext.getExternalFilesDir("download"), mName + ".apk");
        InputStream in = new URL(mUrl).openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
