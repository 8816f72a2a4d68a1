/*
 * Turns a GIF stream into numbered PNG frame files and an array of frame delays, kept in a folder
 * named from the hash of the source path. ax builds an instance for a path. f decodes each frame,
 * writes it out and then publishes the delays. isReady lets other threads see when f has finished,
 * and bK, bL and u read the results after that.
 */
package com.miui.zeus.b.a;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.miui.zeus.utils.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a GIF file into one PNG file per frame, in a folder of its own under gM, and keeps
 * each frame's delay in milliseconds.
 */
public class a_2 {

	/**
	 * The folder under the app's cache folder that holds one folder of frame files per GIF.
	 */
	public static final String gM = new File(e_2.getApplicationContext().getCacheDir(), "gif").getAbsolutePath();

	/**
	 * Each source path gets one folder, and f wipes and rebuilds it.
	 */
	private final File hQ;

	/**
	 * Null until f succeeds; index i holds the delay of frame i.
	 */
	private int[] hR;

	/**
	 * Written after hR, so a thread that reads true here also sees the delays.
	 */
	private volatile boolean hS;

	private a_2(File folder) {
		this.hQ = folder;
	}

	public static a_2 ax(String path) {
		// Example: the path "a" hashes to 97, which gives the folder gM/61. String.valueOf turns a
		// null path into the text "null".
		return new a_2(new File(gM, Integer.toHexString(String.valueOf(path).hashCode())));
	}

	public void f(InputStream input) throws IOException {
		StandardGifDecoder decoder = new StandardGifDecoder(new a_3());
		int status = decoder.read(input, 0);
		if (status != GifDecoder.STATUS_OK) {
			throw new IOException("The GIF could not be read, status " + status);
		}
		// The old folder is deleted first because mkdirs returns false when the folder already
		// exists, and the line below would then throw.
		com.miui.zeus.utils.e.a_2.a(hQ);
		if (!hQ.mkdirs()) {
			throw new IOException("Could not make the frame folder " + hQ);
		}
		int count = decoder.getFrameCount();
		int[] delays = new int[count];
		for (int i = 0; i < count; i++) {
			// advance has to come first, because getNextFrame renders the current frame and the
			// decoder starts before frame 0.
			decoder.advance();
			delays[i] = decoder.getDelay(i);
			Bitmap frame = decoder.getNextFrame();
			if (frame == null) {
				throw new IOException("Frame " + i + " could not be decoded, status " + decoder.getStatus());
			}
			// Frame i is saved as i.png, so u(i) finds it later.
			FileOutputStream output = new FileOutputStream(u(i));
			try {
				frame.compress(Bitmap.CompressFormat.PNG, 100, output);
			} finally {
				com.miui.zeus.utils.e.b.b(output);
			}
		}
		// If anything above throws, hR and hS keep their earlier values, and the folder may hold
		// only some of the frames.
		hR = delays;
		hS = true;
	}

	public boolean isReady() {
		return hS;
	}

	public int bK() {
		// Returns 0 until f has succeeded.
		return hR == null ? 0 : hR.length;
	}

	public int[] bL() {
		// Returns the field itself, not a copy.
		return hR;
	}

	public File u(int index) {
		return new File(hQ, index + ".png");
	}

	/**
	 * Hands the decoder plain new bitmaps and arrays.
	 */
	private static class a_3 implements GifDecoder.BitmapProvider {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}

		@Override
		public void release(Bitmap bitmap) {
			// Bitmaps that the decoder hands back are recycled at once.
			bitmap.recycle();
		}

		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}

		/**
		 * Arrays are left to the garbage collector.
		 */
		@Override
		public void release(byte[] bytes) {
		}

		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}

		@Override
		public void release(int[] array) {
		}
	}
}
