/*
 * A stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which no registry
 * here serves. Analytics is a remote service, so this stand-in sends nothing: it only writes
 * each call to the log, which is harmless and shows what would have been reported.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /** A page (activity) comes to the front. */
    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    /** A page (activity) leaves the front. */
    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    /** An event with one text value, e.g. ("export", "csv"). */
    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " = " + label);
    }

    /** An event counted by a number, e.g. a checked state 0/1. */
    public static void onEvent(Context context, String eventId, int value) {
        Log.d(TAG, "event " + eventId + " = " + value);
    }

    /** A crash report (the stack trace text). */
    public static void reportError(Context context, String error) {
        Log.w(TAG, "error from " + context.getClass().getSimpleName() + ":\n" + error);
    }
}
