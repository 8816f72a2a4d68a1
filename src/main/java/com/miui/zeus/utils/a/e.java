package com.miui.zeus.utils.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class e {
	/**
	 * The decoded image file, or null when it can't be decoded.
	 */
	public static Bitmap getBitmap(String path) {
		// With no options, the file is decoded at full size.
		return BitmapFactory.decodeFile(path);
	}
}
