package com.miui.zeus.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The application's context, handed in once by the library's caller, and one background worker.
 */
public class e_2 {

	private static Context gN;

	private static Handler gO;

	public static void setApplicationContext(Context context) {
		// Only the application context is kept, so a passed Activity is not held. A null context
		// throws here.
		gN = context.getApplicationContext();
	}

	/**
	 * Null until setApplicationContext runs. The GIF frame folder gM reads it when that class
	 * loads.
	 */
	public static Context getApplicationContext() {
		return gN;
	}

	/**
	 * A Handler on one background worker thread, the same on every call.
	 */
	public static synchronized Handler U() {
		// Synchronized, so only one thread is ever started; it never quits.
		if (gO == null) {
			HandlerThread thread = new HandlerThread("zeus-worker");
			thread.start();
			gO = new Handler(thread.getLooper());
		}
		return gO;
	}
}
