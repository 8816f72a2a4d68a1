/*
 * Plays an animated GIF as a Drawable by showing one bitmap frame at a time and forwarding every
 * Drawable call to the current frame. Constructing the inner state a_2 posts a parse task to the
 * handler returned by e_2.U(). That task first removes old cached directories. It then loads the
 * file at hI into hL unless hL already reports ready, reads the frame count and per-frame delays,
 * and starts playback at frame 0. Each frame step replaces the current frame, invalidates the
 * drawable and posts the next step after that frame's delay. The index wraps around, and playback
 * continues only while hJ is true. Other threads can call e() to block until the first frame
 * exists.
 */
package com.miui.zeus.b.a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.utils.c_2;
import com.miui.zeus.utils.e_2;
import com.miui.zeus.utils.q;
import com.miui.zeus.utils.r;

import java.io.File;
import java.io.FileInputStream;

public class b extends Drawable {

	private static final String TAG = "GifDrawable";

	/**
	 * Wait used by e() when it is given a timeout of zero or less.
	 */
	private static final long hF = r.bZ * 2;

	/**
	 * Monitor shared by v(), which notifies on it once the first frame is set, and by e(), which
	 * waits on it.
	 */
	private Object hG = new Object();

	private String hI;

	a_2 hH;

	/**
	 * Checked before each next frame is shown. Once a scheduled step finds it false, no further
	 * step is posted, and calling g(true) afterwards does not restart playback.
	 */
	boolean hJ;

	public b(String path) {
		this(path, true);
	}

	public b(String path, boolean autoPlay) {
		// hI has to be assigned before a_2 is constructed, because that constructor passes hI to
		// ax and the parse task it posts reads the file from hI.
		this.hI = path;
		this.hH = new a_2();
		this.hJ = autoPlay;
	}

	public void g(boolean autoPlay) {
		this.hJ = autoPlay;
	}

	@Override
	public void draw(Canvas canvas) {
		Drawable drawable = hH.hO;
		if (drawable != null) {
			Rect r = drawable.getBounds();
			com.miui.zeus.logger.d.a(TAG, "the currentDrawable bound is " + r);
			// v() gives each new frame its intrinsic size as its bounds, so the first draw of
			// every frame stretches it to this drawable's bounds.
			if (hH.a(r)) {
				com.miui.zeus.logger.d.a(TAG, "the gifdrawable bound is " + getBounds());
				drawable.setBounds(getBounds());
			}
			drawable.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		Drawable drawable = hH.hO;
		// Before the first frame is decoded there is no delegate, so this reports -1.
		return drawable == null ? -1 : drawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		Drawable drawable = hH.hO;
		return drawable == null ? -1 : drawable.getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		Drawable drawable = hH.hO;
		if (drawable != null) {
			drawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		Drawable drawable = hH.hO;
		if (drawable != null) {
			drawable.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		Drawable drawable = hH.hO;
		return drawable == null ? -1 : drawable.getOpacity();
	}

	protected class a_2 extends Drawable.ConstantState {
		
		/**
		 * hO is the frame being shown and hP is the one shown just before it.
		 */
		private Drawable hO, hP;

		/**
		 * hM is the frame count and hN holds the delay for each frame, both read from hL by the
		 * parse task.
		 */
		int hM;

		private int[] hN;

		private com.miui.zeus.b.a.a_2 hL;

		private a_2() {
			hL = com.miui.zeus.b.a.a_2.ax(hI);
			e_2.U().post(new a_3());
		}

		@Override
		public Drawable newDrawable() {
			// Hands out this same drawable instance, not a new one.
			return b.this;
		}

		@Override
		public int getChangingConfigurations() {
			return 0;
		}

		private boolean a(Rect r) {
			Rect newRect = r != null ? r : new Rect();
			return !newRect.equals(getBounds());
		}

		final void v(final int index) {
			com.miui.zeus.utils.a.a_2.ao();
			Bitmap bitmap = com.miui.zeus.utils.a.e.getBitmap(hL.u(index).getAbsolutePath());
			// Returning here posts no next step, so playback stops on the frame shown before this
			// one.
			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}

			// hP is about to be replaced, so its bitmap is recycled. For example, when frame 3 is
			// shown, frame 1's bitmap is freed, hP becomes frame 2 and hO becomes frame 3, which
			// keeps at most two frame bitmaps held.
			if (hP != null && hP instanceof BitmapDrawable) {
				Bitmap currentBitmap = ((BitmapDrawable) hP).getBitmap();
				if (currentBitmap != null && !currentBitmap.isRecycled()) {
					currentBitmap.recycle();
				}
			}

			hP = hO;
			hO = new BitmapDrawable(e_2.getApplicationContext().getResources(), bitmap);
			hO.setBounds(0, 0, hO.getIntrinsicWidth(), hO.getIntrinsicHeight());

			// The first decoded frame wakes any thread blocked in e(), once it is shown.
			if (hP == null && bitmap != null) {
				synchronized (hG) {
					hG.notifyAll();
				}
			}

			b.this.invalidateSelf();

			// hH is this same state object. The next index wraps modulo the frame count, so with 4
			// frames the step after index 3 shows (3+1)%4 = 0.
			int duration = hH.hN[index];
			// schedules the next frame after the current frame's duration
			e_2.U().postDelayed(new com.miui.zeus.utils.b.a_2(TAG, "Calculate the next level") {
				@Override
				protected void execute() throws Exception {
					if (b.this.hJ) {
						a_2.this.v((index + 1) % a_2.this.hM);
					}
				}
			}, duration);

		}

		private boolean bM() {
			// Requires at least one delay, with exactly one per frame. Zero frames therefore never
			// start playback, which keeps the modulo in v() from dividing by zero.
			return hL.isReady() && hN != null && hN.length > 0 && hM == hN.length;
		}
		
		private class a_3 extends com.miui.zeus.utils.b.a_2 {
			
			public a_3() {
				super(TAG, "Parse the gif file[" + b.this.hI + "] failed.");
			}

			@Override
			protected void execute() throws Exception {
				bN();

				FileInputStream input = null;
				try {
					// The file is read only if hL does not already report ready. In either case
					// the frame count and delays are read afterwards.
					if (!hL.isReady()) {
						// An empty path or a missing file ends the task without any frame, so
						// callers of e() wait out their full timeout.
						if (TextUtils.isEmpty(hI)) {
							return;
						}
	
						File file = new File(hI);
						if (!file.exists()) {
							return;
						}
	
						input = new FileInputStream(file);
						// Decoding holds hL's monitor while it reads the stream.
						synchronized (hL) {
							hL.f(input);
						}
					}
	
					hM = hL.bK();
					hN = hL.bL();
					if (bM()) {
						v(0);
					}
				} catch (Exception e) {
					com.miui.zeus.logger.d.b(TAG, "Parse the gif file[" + hI + "] by GifDecoder failed.", e);
				} finally {
					com.miui.zeus.utils.e.b.b(input);
				}
			}

			// deletes cached directories whose last modification is older than the expiry period
			private void bN() {
				File[] files = new File(com.miui.zeus.b.a.a_2.gM).listFiles();
				if (c_2.b(files)) {
					return;
				}

				for (int i = 0; i < files.length; i++) {
					final File file = files[i];
					long modifyTime = file.lastModified();
					com.miui.zeus.logger.d.a(TAG, "modifyTime = " + modifyTime);
					if (file != null && file.isDirectory() && r.b(modifyTime, r.cd * 7)) {
						com.miui.zeus.utils.e.a_2.a(file);
					}
				}
			}
		}
	}

	@Override
	public void invalidateSelf() {
		// The super call is wrapped in a Runnable and handed to q.a, so v() never invalidates
		// directly on the handler thread that decodes frames.
		q.a(new Runnable() {
			@Override
			public void run() {
				b.super.invalidateSelf();
			}
		});
	}

	public void e(long timeout) {
		com.miui.zeus.utils.a.a_2.ao();
		// On the handler's own thread the wait is skipped. The notifying call to v() runs on that
		// same thread, so waiting there could only end by timing out.
		if (Looper.myLooper() != e_2.U().getLooper()) {
			synchronized (hG) {
				try {
					if (hH.hO == null) { // not show the first frame yet
						// The wait ends on the first frame's notify, on the timeout, or on an
						// exception, which is logged. The caller is not told which of these
						// happened.
						timeout = timeout <= 0 ? hF : timeout;
						hG.wait(timeout);
					}
				} catch (Exception e) {
					com.miui.zeus.logger.d.b(TAG, "Checking the gif is ready failed.", e);
				}
			}
		}
	}
}
