package com.miui.zeus.utils.a;

import android.os.Looper;

public class a_2 {
	/**
	 * Throws IllegalStateException on the main thread, where blocking work must not run.
	 */
	public static void ao() {
		// A worker thread with no Looper has a null myLooper(), so it passes.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("This must not be called on the main thread.");
		}
	}
}
