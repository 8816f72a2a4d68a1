/*
 * Runs the GIF drawable end to end under Robolectric with native graphics, so bitmap work is real.
 * It writes a GIF from three-entry arrays, waits for the first frame, then prints the colour shown
 * at fixed steps.
 */
package com.miui.zeus.b.a;

import com.miui.zeus.utils.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Plays a small animated GIF with the drawable, as a caller of the library does, and prints its
 * frames as Robolectric's clock moves on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDrawableExample {

    @Test
    public void play() throws Exception {
        // This must run before anything loads a_2, whose static gM reads the application context
        // once, when the class is initialized.
        e_2.setApplicationContext(RuntimeEnvironment.getApplication());
        File gif = GifDrawableTest.writeGif(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lights.gif"),
                new int[] {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00}, new int[] {500, 250, 1000});

        b drawable = new b(gif.getAbsolutePath());
        GifDrawableTest.waitForFirstFrame(drawable, 5000);

        System.out.println("First frame: " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()
                + ", colour " + Integer.toHexString(GifDrawableTest.colourShown(drawable)));
        // millis only labels each line. The step itself is the 250 passed to colourAfter, repeated
        // ten times from 250 to 2500.
        for (long millis = 250; millis <= 2500; millis += 250) {
            System.out.println("After " + millis + " ms: colour " + Integer.toHexString(GifDrawableTest.colourAfter(drawable, 250)));
        }
        drawable.g(false);
    }
}
