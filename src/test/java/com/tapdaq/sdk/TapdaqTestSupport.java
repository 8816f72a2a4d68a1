package com.tapdaq.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.landanex.TapdaqUnityPlugin.TapdaqUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;

import adserver.AdServer;

/**
 * What the SDK's tests share: the ad-server stand-in, up for each test class and its events
 * cleared for each test, a fresh SDK and bridge in a launched game, and waiting for Unity's
 * messages and the stand-in's events while the main looper runs.
 */
public class TapdaqTestSupport {

    static AdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer(80, Paths.get("stubs/adserver/ads.tsv"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearEvents() {
        server.events.clear();
    }

    /** A new process's state: no SDK instance, no bridge state, no messages; the game launched. */
    public static TapdaqUnity launchGame() throws Exception {
        // Static state lives on from test to test in the same JVM. Each launch clears the
        // singleton, the messages and the bridge's state, as a new process would start empty.
        Tapdaq.tapdaq = null;
        UnityPlayer.messages.clear();
        TapdaqUnity.nativePointer = 0;
        for (String name : new String[] {"enabledCreativeTypes", "nativeAdList"}) {
            // These lists are private, so they are reached by reflection.
            Field field = TapdaqUnity.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(TapdaqUnity.class).setup().get();
    }

    public static void waitForMessage(String part) {
        waitFor(UnityPlayer.messages, part, 1);
    }

    /** Waits, letting the main looper run, until count entries of the list contain part. */
    public static void waitFor(List<String> list, String part, int count) {
        // Gives up after 20 seconds, naming the list in the failure.
        long end = System.currentTimeMillis() + 20000;
        while (count(list, part) < count) {
            if (System.currentTimeMillis() > end) {
                fail("Waited in vain for " + count + " of " + part + " in " + list);
            }
            // Main-looper work runs only when the looper is idled here, so the SDK's posted
            // callbacks would otherwise never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // A last idle runs whatever was posted along with the awaited entry. With a count of 0
        // only this idle happens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int count(List<String> list, String part) {
        int count = 0;
        for (String entry : list) {
            if (entry.contains(part)) {
                count++;
            }
        }
        return count;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Made unchecked so helpers without throws clauses can pause.
            throw new IllegalStateException(e);
        }
    }
}
