/*
 * Tests steer the SDK's ad rules by writing the "tapdaq" SharedPreferences before initialising.
 * launchGame leaves these in place while it drops the SDK instance and bridge state, so a second
 * initiatePortrait acts as a restart that reads back the same counters. Which creatives were shown
 * is read from impression events through showInterstitials, not from the bridge. Some checks reach
 * into SDK objects: the portrait AdQueue's toString text, and a DisplayTracker's
 * expirationOfCapping field through reflection. The last test launches no game and works only on
 * CreativeType strings under both slim settings.
 */
package com.tapdaq.sdk;

import static com.tapdaq.sdk.TapdaqTestSupport.count;
import static com.tapdaq.sdk.TapdaqTestSupport.launchGame;
import static com.tapdaq.sdk.TapdaqTestSupport.sleep;
import static com.tapdaq.sdk.TapdaqTestSupport.waitFor;
import static com.tapdaq.sdk.TapdaqTestSupport.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.landanex.TapdaqUnityPlugin.Callbacks;
import com.landanex.TapdaqUnityPlugin.TapdaqUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules that decide which adverts are cached and shown, against the stand-in's portrait
 * queue: c-gems-portrait first, then c-rally-portrait (its subscription capped at 2 displays a
 * day, hidden while com.example.rally is installed).
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest extends TapdaqTestSupport {

    /**
     * 86,400,000 milliseconds; the trailing L makes the last product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void aCappedSubscriptionIsNoLongerShownNorAfterARestart() throws Exception {
        TapdaqUnity activity = initiatePortrait(0);

        List<String> shown = showInterstitials(activity, 8);

        assertEquals(2, Collections.frequency(shown, "c-rally-portrait"));
        // The stored value is a ;-separated record; the next test seeds the same three leading
        // numbers followed by a time in milliseconds.
        assertTrue(preferences().getString("subscriptionFrequencyCapDatasub-rally", "").startsWith("2;1;2;"));

        // showInterstitials reads every impression in server.events, while launchGame clears the
        // bridge messages it counts against. If the earlier impressions of c-rally-portrait were
        // left in place, they would show up in the new list.
        server.events.clear();
        TapdaqUnity restarted = initiatePortrait(0);
        List<String> shownAfterRestart = showInterstitials(restarted, 4);
        assertFalse(shownAfterRestart.contains("c-rally-portrait"));
        assertTrue(shownAfterRestart.contains("c-gems-portrait"));
    }

    @Test
    public void aSubscriptionWhoseWindowEndedReturnsToTheQueueOnlyOnce() throws Exception {
        // The seeded record's time lies a day ahead, so sub-rally starts out capped and the
        // portrait queue is expected to hold a single advert.
        preferences().edit().putString("subscriptionFrequencyCapDatasub-rally", "2;1;2;" + (new Date().getTime() + DAY)).commit();
        initiatePortrait(0);
        sleep(300);
        AdQueue queue = Tapdaq.tapdaq().getQueues().get(CreativeType.INTERSTITIAL_PORTRAIT);
        assertTrue(queue.toString().contains("total number of ads=1,"));

        Field expiration = DisplayTracker.class.getDeclaredField("expirationOfCapping");
        expiration.setAccessible(true);
        // Moves the tracker's end of capping to one second in the past without waiting a day;
        // setAccessible lets the test write the field whatever its access.
        expiration.set(Tapdaq.tapdaq().adSettings().getDisplayTracker("sub-rally"), new Date(new Date().getTime() - 1000));
        // Three calls after the window has ended are expected to raise the count from 1 to 2 and
        // no further, so the returning advert is added once, not once per call.
        for (int i = 0; i < 3; i++) {
            queue.getAdForCaching();
        }

        // The queue text doubles as the failure message, so a failed check shows the whole queue.
        assertTrue(queue.toString(), queue.toString().contains("total number of ads=2,"));
    }

    @Test
    public void aCreativeAtTheGamesFrequencyPreferenceGivesWayToOthers() throws Exception {
        // c-gems-portrait is recorded as shown once in a period ending a day from now. With
        // frequencyCap 1 it is expected to give way, so c-rally-portrait is shown first.
        preferences().edit().putInt("ImpressionCounter;c-gems-portrait", 1)
                .putLong("frequencyCapExpiration", new Date().getTime() + DAY).commit();

        TapdaqUnity activity = initiatePortrait(1);

        assertEquals("c-rally-portrait", showInterstitials(activity, 1).get(0));
    }

    @Test
    public void withEveryCreativeAtItsPreferenceABackupIsStillCachedAndShown() throws Exception {
        // With both creatives already at 1 under frequencyCap 1, the check is only that a single
        // show still yields one impression, whichever creative it is.
        preferences().edit().putInt("ImpressionCounter;c-gems-portrait", 1).putInt("ImpressionCounter;c-rally-portrait", 1)
                .putLong("frequencyCapExpiration", new Date().getTime() + DAY).commit();

        TapdaqUnity activity = initiatePortrait(1);

        assertEquals(1, showInterstitials(activity, 1).size());
    }

    @Test
    public void oncePeriodHasPassedTheImpressionCountsStartAgain() throws Exception {
        // The period ended a second ago, so the stored count of 1 is expected not to hold
        // c-gems-portrait back. A new end about a day ahead is expected to be written; the bound
        // of now plus half a day (43,200,000 ms) leaves room for the time the test takes.
        preferences().edit().putInt("ImpressionCounter;c-gems-portrait", 1)
                .putLong("frequencyCapExpiration", new Date().getTime() - 1000).commit();

        TapdaqUnity activity = initiatePortrait(1);
        waitFor(UnityPlayer.messages, "_hasInterstitialsAvailableForOrientation(0)", 4);
        sleep(300);

        assertEquals("c-gems-portrait", showInterstitials(activity, 1).get(0));
        assertTrue(preferences().getLong("frequencyCapExpiration", 0) > new Date().getTime() + DAY / 2);
    }

    @Test
    public void withIdfaBlockingTheServersBlockedTargetingIdsAreDropped() throws Exception {
        TapdaqUnity activity = launchGame();
        // Built through the configuration builder instead of InitiateTapdaq so that IDFA blocking
        // can be switched on; the next test makes the same call without it.
        Tapdaq.tapdaq().initializeWithConfiguration().withTestAdvertsEnabled(true).withIDFABlocking(true)
                .withCreativeTypesSupport(CreativeType.NEWSFEED_WIDE_MEDIUM, CreativeType.SQUARE_LARGE)
                .initialize("fortune-memory", "client-key", activity, new Callbacks(activity));

        waitForMessage("_Android_hasNativeAdvertsAvailableForUnit(_1X1<>2)");
        sleep(300);

        // The ids the AdServer answers at /v2/blocked, here only t-blocked, are expected to become
        // the excluded ids. The "_2X1<>1" message that appears without blocking must then be
        // absent, and a fetch with these arguments must fail.
        assertEquals(Collections.singletonList("t-blocked"), Tapdaq.tapdaq().adSettings().getExcludedTargetingIds());
        assertEquals(0, count(UnityPlayer.messages, "_2X1<>1"));
        List<String> fetched = new ArrayList<>();
        TapdaqUnity.FetchNativeAd(1, 1, 0, fetched::add);
        assertEquals(Collections.singletonList("_FAILED"), fetched);
    }

    @Test
    public void withoutIdfaBlockingTheBlockedTargetingIdIsShown() throws Exception {
        TapdaqUnity activity = launchGame();
        Tapdaq.tapdaq().initializeWithConfiguration().withTestAdvertsEnabled(true)
                .withCreativeTypesSupport(CreativeType.NEWSFEED_WIDE_MEDIUM)
                .initialize("fortune-memory", "client-key", activity, new Callbacks(activity));

        waitForMessage("_Android_hasNativeAdvertsAvailableForUnit(_2X1<>1)");
    }

    @Test
    public void anAdvertThatBlocksItsInstalledAppIsNotShownWhileItIsInstalled() throws Exception {
        PackageInfo rally = new PackageInfo();
        rally.packageName = "com.example.rally";
        // Installed in Robolectric's package manager before initialising, so the package is
        // already present when adverts are first cached.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rally);

        TapdaqUnity activity = initiatePortrait(0);
        List<String> shown = showInterstitials(activity, 4);

        assertFalse(shown.contains("c-rally-portrait"));
        assertTrue(shown.contains("c-gems-portrait"));
    }

    @Test
    public void interstitialsGoByTheSlimOrFatStringAndEveryTypeReadsBack() {
        // Clears the SDK instance with no game launched; updateProperties is expected to work on a
        // new instance alone.
        Tapdaq.tapdaq = null;
        for (boolean slim : new boolean[] {true, false}) {
            Tapdaq.tapdaq().updateProperties(new TapdaqProperties("app", "key", "idfa", "1.0", "US", "en", "15",
                    new Date(), 16, 9, false, slim));
            // Every CreativeType must read back from both its JSON string and its enum name, with
            // slim true and then false.
            for (CreativeType type : CreativeType.values()) {
                assertEquals(type, CreativeType.toEnum(type.toStringForJSON()));
                assertEquals(type, CreativeType.toEnum(type.name()));
            }
        }
        // These checks run with the properties of the last pass, slim false, so landscape gets
        // _FAT and SQUARE_LARGE no suffix.
        assertEquals("INTERSTITIAL_LANDSCAPE_FAT", CreativeType.INTERSTITIAL_LANDSCAPE.toStringForJSON());
        assertEquals("SQUARE_LARGE", CreativeType.SQUARE_LARGE.toStringForJSON());
        // Setting slim back to true is expected to switch the portrait string to _SLIM.
        Tapdaq.tapdaq().updateProperties(new TapdaqProperties("app", "key", "idfa", "1.0", "US", "en", "15",
                new Date(), 16, 9, false, true));
        assertEquals("INTERSTITIAL_PORTRAIT_SLIM", CreativeType.INTERSTITIAL_PORTRAIT.toStringForJSON());
    }

    private static SharedPreferences preferences() {
        // Mode 0 is Context.MODE_PRIVATE; "tapdaq" is the preferences file whose keys these tests
        // seed and read.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tapdaq", 0);
    }

    /**
     * frequencyCap goes to InitiateTapdaq as its fifth argument; only the first availability
     * message is awaited.
     */
    private static TapdaqUnity initiatePortrait(int frequencyCap) throws Exception {
        TapdaqUnity activity = launchGame();
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key", "interstitialPortrait", frequencyCap, 1, true);
        waitForMessage("_hasInterstitialsAvailableForOrientation(0)");
        return activity;
    }

    /** Shows interstitials, letting the cache refill between them; the creative ids shown. */
    private static List<String> showInterstitials(TapdaqUnity activity, int times) {
        // A show that fails sends no display message and so is not waited for below.
        for (int i = 0; i < times; i++) {
            TapdaqUnity.ShowInterstitial(activity);
            sleep(150);
        }
        // Waits until impressions number at least the display messages; impressions already in
        // server.events count towards that too.
        waitFor(server.events, "impression ", count(UnityPlayer.messages, "_didDisplayInterstitial"));
        List<String> creativeIds = new ArrayList<>();
        for (String event : server.events) {
            if (event.startsWith("impression ")) {
                // The greedy leading .* picks the last creativeId in a body; an event without one
                // is kept whole.
                creativeIds.add(event.replaceAll(".*\"creativeId\":\"([^\"]+)\".*", "$1"));
            }
        }
        return creativeIds;
    }
}
