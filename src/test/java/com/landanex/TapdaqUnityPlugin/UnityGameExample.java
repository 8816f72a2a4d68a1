package com.landanex.TapdaqUnityPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import com.tapdaq.sdk.TapdaqTestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the game's C# side the way it calls the bridge: launch, initialize the ads, show and
 * close an interstitial, fetch a native ad and report its impression and click. It needs the
 * ad-server stand-in up: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        TapdaqUnity activity = TapdaqTestSupport.launchGame();
        TapdaqUnity.SetDataPath(activity, activity.getFilesDir().getAbsolutePath());
        TapdaqUnity.InitiateTapdaq(activity, "fortune-memory", "client-key",
                "interstitialPortrait,interstitialLandscape,nativeSquareLarge", 3, 1, true);
        // Initialization runs on a background thread; these messages mark its end before the ads
        // are used.
        TapdaqTestSupport.waitForMessage("_hasInterstitialsAvailableForOrientation(0)");
        TapdaqTestSupport.waitForMessage("_Android_hasNativeAdvertsAvailableForUnit");

        TapdaqUnity.ShowInterstitial(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close button is taken to be the frame's second child; changing the dialog's layout
        // breaks this.
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Interstitial shown: " + dialog.isShowing() + ", tapping its close button");
        frame.getChildAt(1).performClick();

        TapdaqUnity.FetchNativeAd(0, 2, 0, content -> System.out.println("Native ad: " + content));
        TapdaqUnity.SendNativeImpression(0, activity);
        TapdaqUnity.SendNativeClick(0, activity);
        // Null, and so a NullPointerException, when the click started no activity.
        System.out.println("Store page opened: " + shadowOf(activity).getNextStartedActivity().getData());

        // Gives the threads started for the impression and click time to post before the messages
        // are listed.
        TapdaqTestSupport.sleep(1000);
        System.out.println("UnityPlayer received " + UnityPlayer.messages.size() + " messages:");
        UnityPlayer.messages.forEach(System.out::println);
    }
}
