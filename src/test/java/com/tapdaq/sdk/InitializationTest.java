/*
 * Tests start-up. The checks cover the creative types that InitiateTapdaq stores, the bootup
 * events the AdServer records, and what a second launch reads back after launchGame drops the SDK
 * instance. They also cover how fetchAdQueue recovers when its first HTTP connection fails. The
 * last test subclasses TapdaqQueueIntegrationServiceImpl inside the SDK's package to replace
 * getNewHttpClient, which lets it break the first attempt and record the stack depth of each
 * attempt.
 */
package com.tapdaq.sdk;

import static com.tapdaq.sdk.TapdaqTestSupport.count;
import static com.tapdaq.sdk.TapdaqTestSupport.launchGame;
import static com.tapdaq.sdk.TapdaqTestSupport.waitFor;
import static com.tapdaq.sdk.TapdaqTestSupport.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.landanex.TapdaqUnityPlugin.TapdaqUnity;
import com.unity3d.player.UnityPlayer;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitializationTest extends TapdaqTestSupport {

    @Test
    public void initiateTapdaqBootsUpAndReportsEachEnabledType() throws Exception {
        TapdaqUnity activity = launchGame();

        // The list holds an empty entry and an unknown name, and only two types are expected to be
        // stored. Both extra entries are therefore expected to be skipped, with
        // nativeNewsfeedLandscapeSmall stored as NEWSFEED_TALL_SMALL.
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key",
                "interstitialPortrait,,nativeNewsfeedLandscapeSmall,unknownType", 0, 1, true);

        waitForMessage("TapdaqV1._hasInterstitialsAvailableForOrientation(0)");
        waitForMessage("TapdaqV1._Android_hasNoNativeAdvertsAvailable()");
        waitFor(server.events, "bootup ", 1);
        // Index 0 is expected to be the bootup event, since events are cleared before each test.
        assertTrue(server.events.get(0).contains("\"firstBootup\":true"));
        SharedPreferences preferences = activity.getSharedPreferences("tapdaq", 0);
        assertEquals("INTERSTITIAL_PORTRAIT;NEWSFEED_TALL_SMALL", preferences.getString("supportedCreativeTypes", null));
    }

    @Test
    public void aSecondLaunchReadsBackWhatTheFirstStored() throws Exception {
        TapdaqUnity first = launchGame();
        TapdaqUnity.InitiateTapdaq(first, "fortune-memory", "client-key", "interstitialPortrait", 0, 1, true);
        waitForMessage("_hasInterstitialsAvailableForOrientation(0)");
        String idfa = Tapdaq.tapdaq().properties().getIdfa();

        TapdaqUnity second = launchGame();
        TapdaqUnity.InitiateTapdaq(second, "fortune-memory", "client-key", "nativeSquareLarge", 0, 1, true);

        // Checked right after InitiateTapdaq with no wait, so the stored IDFA and application id
        // are expected to be in place once the call returns.
        assertEquals(idfa, Tapdaq.tapdaq().properties().getIdfa());
        assertEquals("fortune-memory", Tapdaq.tapdaq().properties().getApplicationId());
        waitForMessage("_Android_hasNativeAdvertsAvailableForUnit(_1X1<>2)");
        waitFor(server.events, "bootup ", 2);
        // The second bootup is expected to carry firstBootup false, and the stored types to be
        // replaced by the second launch's list.
        assertTrue(server.events.get(1).contains("\"firstBootup\":false"));
        assertEquals("SQUARE_LARGE", second.getSharedPreferences("tapdaq", 0).getString("supportedCreativeTypes", null));
    }

    @Test
    public void anUnreachableServerIsReportedAndRetriedWithoutGrowingTheStack() throws Exception {
        TapdaqUnity.InitiateTapdaq(launchGame(), "fortune-memory", "client-key", "interstitialPortrait", 0, 1, true);
        waitForMessage("_hasInterstitialsAvailableForOrientation(0)");
        List<Integer> stackDepths = new ArrayList<>();
        TapdaqQueueIntegrationServiceImpl service = new TapdaqQueueIntegrationServiceImpl() {
            @Override
            HttpClient getNewHttpClient() {
                stackDepths.add(new Throwable().getStackTrace().length);
                DefaultHttpClient client = new DefaultHttpClient();
                // Each attempt records its depth before this check, so size is 1 only on the first
                // call.
                if (stackDepths.size() == 1) {
                    // the first attempt goes through a proxy port that nothing listens on
                    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 1));
                }
                return client;
            }
        };

        // Called directly on the test thread, with the q- plus creative type form of queue id that
        // the AdServer answers. Two adverts, one failure message and equal depths are expected.
        // The second attempt therefore must not be made from inside the first, which would have
        // added frames to its stack.
        assertEquals(2, service.fetchAdQueue("client-key", "q-INTERSTITIAL_PORTRAIT_SLIM").getJSONArray("adverts").length());
        assertEquals(1, count(UnityPlayer.messages, "_FailedToConnectToServer"));
        assertEquals(stackDepths.get(0), stackDepths.get(1));
    }
}
