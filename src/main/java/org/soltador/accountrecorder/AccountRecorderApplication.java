/*
 * Keeps a static handle to the running Application, set in onCreate, and installs an
 * ExceptionHandler as the process-wide handler for uncaught exceptions. copy streams bytes in 8
 * KiB chunks until read returns -1. extractLib uses it to write the named asset over any file of
 * that name in the app's files directory, returning "success" or the error text with its stack
 * trace.
 */
package org.soltador.accountrecorder;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.soltador.utils.ExceptionHandler;

public class AccountRecorderApplication extends Application {
	
	private static Application sApp ;
	/**
	 * Returns null until onCreate has run, so code that runs earlier must handle a null context.
	 */
	public static Context getContext() {
		if(sApp != null)
			return sApp.getApplicationContext() ;
		
		return null ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this ;
		
		ExceptionHandler eHandler = new ExceptionHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(eHandler);
	}
	
	public static Application getApp() {
		return sApp ;
	}
	
	
	public static void copy(final InputStream from, final OutputStream to)
			throws IOException {
		final byte[] buffer = new byte[8192];
		for (int n = 0; (n = from.read(buffer, 0, buffer.length)) != -1;) {
			to.write(buffer, 0, n);
		}
	}
	
	private static String extractLib(Application app, String libName) {
		String resultString = "success";
		InputStream is = null;
		OutputStream os = null;
		File so = new File(app.getFilesDir(), libName);
		try {
			is = app.getAssets().open(libName);
			os = new FileOutputStream(so, false);
			copy(is, os);

		} catch (Throwable t) {
			t.printStackTrace() ;
			resultString = "extractLib error: " + Log.getStackTraceString(t);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}

		}

		return resultString;
	}
	
	

}
