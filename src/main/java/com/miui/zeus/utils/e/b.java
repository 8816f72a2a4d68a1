/*
 * Closes a Closeable and drops any IOException, so closing in a finally block adds no new
 * IOException.
 */
package com.miui.zeus.utils.e;

import java.io.Closeable;
import java.io.IOException;

public class b {
	/**
	 * Closes quietly; null is allowed.
	 */
	public static void b(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}
}
