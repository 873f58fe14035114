/*
 * Handles uncaught exceptions: it logs the throwable unless the config is in debug mode, opens the
 * crash screen in a new task, then passes the exception on to the default handler that was set
 * when this instance was built.
 */
package org.soltador.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.soltador.accountrecorder.Config;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.ui.CrashActivity;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    Context mContext;
    /**
     * Read when the instance is constructed, so it holds whichever handler was the default before
     * this one is installed.
     */
    Thread.UncaughtExceptionHandler mDefaultExceptionHandler = Thread
            .getDefaultUncaughtExceptionHandler();

    public ExceptionHandler(Context context) {
        mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String msg = ex.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            if (msg.contains("Unable to find explicit activity class {org.soltador.accountrecorder/net.miidi.ad.wall.AdWallActivity}")) {
            } else if (msg.contains("java.lang.NoClassDefFoundError")) {

            }
        }
        Config config = Config.getIntance(mContext);
        if (ex != null && !config.isDebug()) {
            Utility.log(mContext, ex);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
        // activity.
        mContext.startActivity(new Intent(mContext, CrashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (mDefaultExceptionHandler != null) {
            mDefaultExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
