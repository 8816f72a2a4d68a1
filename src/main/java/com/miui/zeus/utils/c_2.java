/*
 * True for a null or an empty array; one check covers both.
 */
package com.miui.zeus.utils;

public class c_2 {
	public static boolean b(Object[] array) {
		return array == null || array.length == 0;
	}
}
