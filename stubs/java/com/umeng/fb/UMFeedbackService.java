/*
 * A stand-in for Umeng's feedback SDK (com.umeng.fb.UMFeedbackService), which no registry here
 * serves. Feedback goes to a remote service that is not available here, so opening it only
 * writes a line to the log and shows nothing.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
    private static final String TAG = "UMFeedbackService";

    /** Would open the feedback screen; here the request is only logged. */
    public static void openUmengFeedbackSDK(Context context) {
        Log.i(TAG, "feedback requested from " + context.getClass().getSimpleName() + ", no feedback service here");
    }
}
