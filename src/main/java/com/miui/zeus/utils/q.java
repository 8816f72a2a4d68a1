package com.miui.zeus.utils;

import android.os.Handler;
import android.os.Looper;

public class q {
	/**
	 * Runs the runnable on the main thread, at once when already there.
	 */
	public static void a(Runnable runnable) {
		// On the main thread the runnable finishes before this returns; elsewhere it runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
