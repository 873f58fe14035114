/*
 * Runs posted Runnables one at a time, in posting order, on a single looper thread started when
 * the class loads.
 */
package org.soltador.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class BackgroundThread {

    private static HandlerThread sHandlerThread = new HandlerThread(
            "background thread");

    private static Handler sThreadHandler;

    static {
        // The thread must be started before getLooper, which waits until its looper exists.
        sHandlerThread.start();
        Looper loop = sHandlerThread.getLooper();
        sThreadHandler = new Handler(loop);
    }

    public static void run(Runnable r) {
        sThreadHandler.post(r);
    }
}
