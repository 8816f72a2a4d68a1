package com.miui.zeus.utils.e;

import java.io.File;

public class a_2 {
	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void a(File file) {
		// listFiles is null for a plain file or a missing path, which ends the recursion. A failed
		// delete goes unnoticed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				a(child);
			}
		}
		file.delete();
	}
}
