/*
 * Each test launches a fresh game with launchGame and starts the SDK through
 * TapdaqUnity.InitiateTapdaq. It then waits for an availability message in UnityPlayer.messages
 * before showing or fetching. Results are read from three places: the bridge's messages, the
 * analytics events recorded in server.events as the event name and its JSON body, and
 * Robolectric's records of dialogs and started activities. waitFor runs the main looper while it
 * polls, so callbacks posted there arrive during the wait.
 */
package com.tapdaq.sdk;

import static com.tapdaq.sdk.TapdaqTestSupport.launchGame;
import static com.tapdaq.sdk.TapdaqTestSupport.sleep;
import static com.tapdaq.sdk.TapdaqTestSupport.waitFor;
import static com.tapdaq.sdk.TapdaqTestSupport.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;

import com.landanex.TapdaqUnityPlugin.TapdaqUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Interstitials and native adverts as the game shows, fetches and reports them through the
 * bridge, against the stand-in's adverts.
 */
@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest extends TapdaqTestSupport {

    @Test
    public void anInterstitialIsShownClickedAndClosed() throws Exception {
        TapdaqUnity activity = launchGame();
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key", "interstitialPortrait", 0, 1, true);
        // Four matching messages must arrive, not just one.
        waitFor(UnityPlayer.messages, "_hasInterstitialsAvailableForOrientation(0)", 4);
        sleep(300);

        TapdaqUnity.ShowInterstitial(activity);

        // The cast assumes the latest dialog Robolectric recorded is an InitterstitialDialog; any
        // other kind would throw ClassCastException.
        InterstitialDialog dialog = (InterstitialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The view must hold a BitmapDrawable or the cast throws; its bitmap is expected to be 200
        // pixels wide.
        assertEquals(200, ((BitmapDrawable) dialog.getInterstitialView().getDrawable()).getBitmap().getWidth());
        // Only messages containing "Interstitial()" are kept. This checks both the order, will
        // before did, and that no click or close has been reported yet.
        assertEquals(Arrays.asList("TapdaqV1._willDisplayInterstitial()", "TapdaqV1._didDisplayInterstitial()"),
                unityMessagesAbout("Interstitial()"));
        // Events are stored as the name, a space and the body, so this text matches only an
        // impression whose body starts with the advertiserId key set to app-gems.
        waitFor(server.events, "impression {\"advertiserId\":\"app-gems\"", 1);

        dialog.getInterstitialView().performClick();

        assertFalse(dialog.isShowing());
        assertTrue(UnityPlayer.messages.contains("TapdaqV1._didClickInterstitial()"));
        // getNextStartedActivity also removes the intent it returns, so a later call sees only
        // newer starts.
        assertEquals("http://gems.example/play", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(server.events, "click {\"advertiserId\":\"app-gems\"", 1);

        TapdaqUnity.ShowInterstitial(activity);
        InterstitialDialog second = (InterstitialDialog) ShadowDialog.getLatestDialog();
        second.getxButtonView().performClick();

        assertFalse(second.isShowing());
        // Two closes are expected: one from the earlier click on the image, which also closed the
        // first dialog, and one from the x button.
        assertEquals(2, TapdaqTestSupport.count(UnityPlayer.messages, "_didCloseInterstitial()"));
    }

    @Test
    public void withoutAnAdvertOrBeforeInitializationNoInterstitialIsShown() throws Exception {
        TapdaqUnity activity = launchGame();
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key", "nativeSquareLarge", 0, 1, true);

        // The first call comes before initialisation has finished and the second after it, with no
        // interstitial type enabled. Each call is expected to report one failure and to open no
        // dialog.
        TapdaqUnity.ShowInterstitial(activity);
        waitForMessage("_Android_hasNativeAdvertsAvailableForUnit(_1X1<>2)");
        TapdaqUnity.ShowInterstitial(activity);

        assertEquals(Collections.nCopies(2, "TapdaqV1._didFailToLoadInterstitial()"), unityMessagesAbout("Interstitial()"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNativeAdvertIsFetchedCountedAndClicked() throws Exception {
        TapdaqUnity activity = launchGame();
        // Sent before InitiateTapdaq; the single impression counted later shows that this early
        // call is expected to record nothing.
        TapdaqUnity.SendNativeImpression(0, activity);
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key", "nativeSquareLarge", 0, 1, true);
        waitFor(UnityPlayer.messages, "_Android_hasNativeAdvertsAvailableForUnit(_1X1<>2)", 4);
        sleep(300);
        List<String> fetched = new ArrayList<>();

        // Two fetches with the same arguments are expected to give different adverts: app-farm
        // with last field 0, then app-quiz with last field 1.
        TapdaqUnity.FetchNativeAd(0, 2, 0, fetched::add);
        TapdaqUnity.FetchNativeAd(0, 2, 0, fetched::add);

        // String.split drops trailing empty strings, so the count of 27 also depends on the last
        // field, "0", being non-empty.
        String[] fields = fetched.get(0).split("<>");
        assertEquals(Arrays.asList("app-farm", "t-farm", "sub-farm", "Fortune Farm", "Grow a farm of lucky crops", "Install",
                "Example Games", "4+", "42 MB", "4.5", "1200", "Casual", "2.1", "0.99", "USD", "0", "2", "Url undefined"),
                Arrays.asList(fields).subList(0, 18));
        assertEquals(27, fields.length);
        // Fields 18 and 25 are expected to be paths to non-empty local files named tdIcon.png and
        // tdImage.png; fields 19 to 24 are not checked.
        assertTrue(fields[18].endsWith("tdIcon.png") && new File(fields[18]).length() > 0);
        assertTrue(fields[25].endsWith("tdImage.png") && new File(fields[25]).length() > 0);
        assertEquals("0", fields[26]);
        assertTrue(fetched.get(1).startsWith("app-quiz<>") && fetched.get(1).endsWith("<>1"));

        TapdaqUnity.SendNativeImpression(0, activity);
        TapdaqUnity.SendNativeClick(0, activity);

        // The counter key is "ImpressionCounter;" followed by the creative id, in the same
        // "tapdaq" preferences that AdRulesTest seeds.
        assertEquals(1, activity.getSharedPreferences("tapdaq", 0).getInt("ImpressionCounter;c-farm-square", 0));
        assertEquals("market://details?id=com.example.farm", shadowOf(activity).getNextStartedActivity().getDataString());
        // Two events naming c-farm-square are expected, the impression and the click, and then
        // exactly one event of each kind.
        waitFor(server.events, "\"creativeId\":\"c-farm-square\"", 2);
        assertEquals(1, TapdaqTestSupport.count(server.events, "impression {"));
        assertEquals(1, TapdaqTestSupport.count(server.events, "click {"));
    }

    @Test
    public void withoutANativeAdvertTheListenerGetsFailed() throws Exception {
        TapdaqUnity activity = launchGame();
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key", "nativeSquareLarge", 0, 1, true);
        waitForMessage("_Android_hasNativeAdvertsAvailableForUnit(_1X1<>2)");
        List<String> fetched = new ArrayList<>();

        // With these arguments the listener is expected to get the single value _FAILED, and two
        // bridge messages report it.
        TapdaqUnity.FetchNativeAd(1, 0, 1, fetched::add);

        assertEquals(Collections.singletonList("_FAILED"), fetched);
        assertTrue(UnityPlayer.messages.contains("TapdaqV1._Android_hasNoNativeAdvertsAvailable()"));
        assertTrue(UnityPlayer.messages.contains("TapdaqV1._UnexpectedErrorHandler(Unable to fetch Native ad (Null))"));
    }

    /**
     * Keeps the bridge messages containing part, in the order they were sent.
     */
    private static List<String> unityMessagesAbout(String part) {
        List<String> messages = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            if (message.contains(part)) {
                messages.add(message);
            }
        }
        return messages;
    }
}
