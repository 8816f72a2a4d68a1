/*
 * Checks class b against real image files. writeGif builds an animated GIF of solid 40x30 frames
 * with ImageIO, and a b is built from its path. waitForFirstFrame then calls e on another thread.
 * colourAfter moves Robolectric's clock and reads the colour drawn at the centre of a Bitmap. Two
 * loopers are run by hand: the main one, which carries the time, and the one from e_2.U(). Before
 * every test e_2 is handed the Robolectric application, ahead of any b being built.
 */
package com.miui.zeus.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.miui.zeus.utils.e_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * NATIVE graphics mode makes drawing on a Canvas set real pixels, which colourShown reads back
 * with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDrawableTest {

    /**
     * Opaque ARGB values, compared directly with Bitmap.getPixel results; setRGB into the
     * TYPE_INT_RGB frames ignores the alpha byte.
     */
    static final int RED = 0xFFFF0000;
    static final int GREEN = 0xFF00FF00;
    static final int BLUE = 0xFF0000FF;

    @Before
    public void handInTheApplicationContext() {
        e_2.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachFramePlaysAfterItsOwnDelayAndLoopsUntilStopped() throws Exception {
        File gif = writeGif(new File(RuntimeEnvironment.getApplication().getCacheDir(), "three.gif"),
                new int[] {RED, GREEN, BLUE}, new int[] {100, 200, 300});

        b drawable = new b(gif.getAbsolutePath());
        waitForFirstFrame(drawable, 5000);

        // With delays of 100, 200 and 300 ms the calls below add up on the clock. Red is expected
        // at 0, green at 100 and still at 290, and blue at 300. Red comes back at 600, once blue's
        // 300 ms have passed, so the sequence is expected to wrap to the first frame.
        assertEquals(RED, colourShown(drawable));
        assertEquals(GREEN, colourAfter(drawable, 100));
        assertEquals(GREEN, colourAfter(drawable, 190));
        assertEquals(BLUE, colourAfter(drawable, 10));
        assertEquals(RED, colourAfter(drawable, 300));
        // After g(false) the checks expect red to stay through a further 1100 ms, far past red's
        // own 100 ms delay.
        drawable.g(false);
        assertEquals(RED, colourAfter(drawable, 100));
        assertEquals(RED, colourAfter(drawable, 1000));
    }

    @Test
    public void aMissingFileOrAnEmptyPathLeavesItWithoutAFrame() throws Exception {
        // A path naming no file and an empty path are each expected to keep waitForFirstFrame busy
        // for at least the full 300 ms and to leave the intrinsic width and height at -1.
        for (String path : new String[] {"/no/such/file.gif", ""}) {
            b drawable = new b(path);
            long start = System.nanoTime();

            waitForFirstFrame(drawable, 300);

            // nanoTime is used because it does not jump with wall-clock changes; 300 ms becomes
            // 300,000,000 ns for the comparison.
            assertTrue(System.nanoTime() - start >= Duration.ofMillis(300).toNanos());
            assertEquals(-1, drawable.getIntrinsicWidth());
            assertEquals(-1, drawable.getIntrinsicHeight());
        }
    }

    @Test
    public void frameFoldersOlderThanSevenDaysAreRemovedBeforeAParse() throws Exception {
        // Three entries go under a_2.gM: a folder eight days old holding a file, a plain file
        // eight days old, and a folder six days old. Only the old folder is expected to go, so the
        // age limit lies between six and eight days and a plain file is expected to stay whatever
        // its age.
        File old = new File(a_2.gM, "old");
        File recent = new File(a_2.gM, "recent");
        File plainFile = new File(a_2.gM, "plain");
        // mkdirs and createNewFile give false when the entry already exists, so this also fails if
        // any entry is left from an earlier run; && stops at the first false.
        assertTrue(old.mkdirs() && recent.mkdirs() && plainFile.createNewFile() && new File(old, "0.png").createNewFile());
        long eightDaysAgo = System.currentTimeMillis() - Duration.ofDays(8).toMillis();
        // The times are set only after 0.png is created inside old, because adding a file to a
        // folder updates the folder's own modification time.
        old.setLastModified(eightDaysAgo);
        plainFile.setLastModified(eightDaysAgo);
        recent.setLastModified(System.currentTimeMillis() - Duration.ofDays(6).toMillis());

        // Only construction is done here; idling the e_2.U() looper afterwards runs whatever is
        // queued on it before the checks.
        new b("/no/such/file.gif");
        shadowOf(e_2.U().getLooper()).idle();

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(plainFile.exists());
    }

    /** Waits as the library's callers do, off the main thread. */
    static void waitForFirstFrame(b drawable, long timeout) throws InterruptedException {
        Thread waiter = new Thread(() -> drawable.e(timeout));
        // join holds the calling thread until the call to e on the other thread returns, so the
        // elapsed time measured in the missing-file test covers all of that call.
        waiter.start();
        waiter.join();
    }

    /** Moves the clock on, lets the drawable's worker run, and tells the colour shown then. */
    static int colourAfter(b drawable, long millis) {
        // idleFor moves Robolectric's clock on by millis and runs what falls due. The e_2.U()
        // looper is idled only after that, so anything queued there by then runs before the pixel
        // is read. Successive calls add up: 100, 190, 10 and 300 reach 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(e_2.U().getLooper()).idle();
        return colourShown(drawable);
    }

    static int colourShown(b drawable) {
        // Needs a positive intrinsic size: Bitmap.createBitmap throws IllegalArgumentException for
        // a width or height of 0 or less, such as the -1 expected when there is no file.
        Bitmap canvasBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
        drawable.draw(new Canvas(canvasBitmap));
        // For the 40x30 frames this reads pixel (20, 15).
        return canvasBitmap.getPixel(canvasBitmap.getWidth() / 2, canvasBitmap.getHeight() / 2);
    }

    /** Writes an animated GIF of solid 40x30 frames in the given colours and delays. */
    static File writeGif(File file, int[] colours, int[] delaysMillis) throws Exception {
        // Takes the first GIF writer ImageIO offers; next() throws NoSuchElementException if there
        // is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(output);
            // With null stream metadata the writer uses its defaults; frames are then appended one
            // by one until endWriteSequence.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < colours.length; i++) {
                BufferedImage frame = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < frame.getHeight(); y++) {
                    for (int x = 0; x < frame.getWidth(); x++) {
                        frame.setRGB(x, y, colours[i]);
                    }
                }
                ImageWriteParam parameters = writer.getDefaultWriteParam();
                // Each frame starts from the writer's default image metadata in its native format,
                // which is edited as a DOM tree and written back with setFromTree.
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), parameters);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                // Relies on the default tree holding a GraphicControlExtension node; otherwise
                // item(0) is null and setAttribute throws NullPointerException.
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("disposalMethod", "none");
                // GIF delays are counted in hundredths of a second, so 100 ms is written as 10;
                // integer division drops the rest, making 105 ms 10 as well.
                control.setAttribute("delayTime", String.valueOf(delaysMillis[i] / 10));
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), parameters);
            }
            writer.endWriteSequence();
        }
        return file;
    }
}
