package com.miui.zeus.utils;

/**
 * Time spans in milliseconds.
 */
public class r {

	public static final long bZ = 1000L;

	public static final long cd = 24 * 60 * 60 * bZ;

	/**
	 * True once more than period has passed since time.
	 */
	public static boolean b(long time, long period) {
		return System.currentTimeMillis() - time > period;
	}
}
