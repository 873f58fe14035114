/*
 * A stand-in for Umeng's download helper (com.umeng.common.net.a, an obfuscated class name kept
 * because callers use it), which no registry here serves. a() downloads the url on a background
 * thread to <external files or files dir>/download/<name>.apk and then hands the file to the
 * package installer.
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
import java.net.HttpURLConnection;
import java.net.URL;

public class a {
    private static final String TAG = "UmengDownload";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Context mContext;
    private final String mType;
    private final String mName;
    private final String mUrl;

    /**
     * @param type what the download is for, e.g. "update" (only logged)
     * @param name file name without ".apk"
     * @param url  where the apk is
     * @param listener the SDK's download listener; callers pass null and none is used here
     */
    public a(Context context, String type, String name, String url, Object listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mType = type;
        mName = name;
        mUrl = url;
    }

    /** Starts the download; returns at once. */
    public void a() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = download();
                    Log.i(TAG, mType + ": " + mUrl + " -> " + file);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            install(file);
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, mType + ": download of " + mUrl + " failed", e);
                }
            }
        }, "download-" + mName);
        thread.start();
    }

    private File download() throws IOException {
        File dir = mContext.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), "download");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // 文件名里不能有路径分隔符
        String fileName = String.valueOf(mName).replaceAll("[\\\\/:*?\"<>|\\s]", "_") + ".apk";
        File file = new File(dir, fileName);
        File tmp = new File(dir, fileName + ".tmp");

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(mUrl);
            // 最多跟随5次跳转(包括http与https之间的跳转)
            for (int i = 0; ; i++) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400 && i < 5) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (location == null) {
                        throw new IOException("redirect without location from " + url);
                    }
                    url = new URL(url, location);
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                break;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + file);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp + " to " + file);
            }
            return file;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            // 没有安装程序, 或系统不允许file://地址
            Log.w(TAG, "cannot open installer for " + file, e);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
