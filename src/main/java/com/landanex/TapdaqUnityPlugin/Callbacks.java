/*
 * Relays Tapdaq SDK ad events to Unity by sending a message to the game object "TapdaqV1" through
 * UnityPlayer.UnitySendMessage, one Unity method per event. Every event except the server failure
 * is first logged through a single TapdaqUnity instance shared by all Callbacks objects.
 * Orientation events encode landscape as "1" and portrait as "0" in the payload. Native ad events
 * pass the aspect ratio and a numeric size code joined by "<>", and the other events send an empty
 * payload.
 */
package com.landanex.TapdaqUnityPlugin;

import android.content.Context;

import com.tapdaq.sdk.NativeAspectRatio;
import com.tapdaq.sdk.NativeSize;
import com.tapdaq.sdk.TapdaqCallbacks;
import com.unity3d.player.UnityPlayer;

public class Callbacks extends TapdaqCallbacks {
    private final Context context;
    /**
     * Static, so every Callbacks instance logs through the same TapdaqUnity object.
     */
    static TapdaqUnity mLogHelper = new TapdaqUnity();

    public Callbacks(final Context context) {
        this.context = context;
    }

    @Override
    public void willDisplayInterstitial() {
        mLogHelper.LogCenter("willDisplayInterstitial");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_willDisplayInterstitial", "");
    }

    @Override
    public void didDisplayInterstitial() {
        mLogHelper.LogCenter("didDisplayInterstitial");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_didDisplayInterstitial", "");
    }

    @Override
    public void didFailToDisplayInterstitial() {
        mLogHelper.LogCenter("didFailToDisplayInterstitial");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_didFailToLoadInterstitial", "");
    }

    @Override
    public void didCloseInterstitial() {
        mLogHelper.LogCenter("didCloseInterstitial");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_didCloseInterstitial", "");
    }

    @Override
    public void didClickInterstitial() {
        mLogHelper.LogCenter("didClickInterstitial");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_didClickInterstitial", "");
    }

    @Override
    public void hasLandscapeInterstitialAvailable() {
        mLogHelper.LogCenter("Has Landscape Interstitial");
        // Landscape and portrait availability go to the same Unity method and differ only in the
        // payload, "1" here and "0" in the portrait callback.
        UnityPlayer.UnitySendMessage("TapdaqV1", "_hasInterstitialsAvailableForOrientation", "1");
    }

    @Override
    public void hasPortraitInterstitialAvailable(){
        mLogHelper.LogCenter("Has Portrait Interstitial");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_hasInterstitialsAvailableForOrientation", "0");
    }

    @Override
    public void hasNoLandscapeInterstitialAvailable() {
        mLogHelper.LogCenter("No Landscape Interstitials Ready");
        // Uses the same "1" for landscape and "0" for portrait convention as the availability
        // callbacks above.
        UnityPlayer.UnitySendMessage("TapdaqV1", "_hasNoInterstitialsAvailable", "1");
    }

    @Override
    public void hasNoPortraitInterstitialAvailable(){
        mLogHelper.LogCenter("No Portrait Interstitials Ready");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_hasNoInterstitialsAvailable", "0");
    }

    @Override
    public void hasNoAdsAvailable(NativeAspectRatio ratio, NativeSize size){
        mLogHelper.LogCenter("No Natives Ready");
        UnityPlayer.UnitySendMessage("TapdaqV1", "_Android_hasNoNativeAdvertsAvailable", "");
    }

    @Override
    public void hasAdsAvailable(NativeAspectRatio ratio, NativeSize size) {
        mLogHelper.LogCenter("Got Native Ad: " + ratio + " : " + size);
        // The payload is the ratio's toString, then "<>", then a size code: LARGE gives "2",
        // MEDIUM gives "1" and any other size gives "0". For example, a MEDIUM unit sends the
        // ratio text followed by "<>1".
        String s_ratio = ratio.toString();
        String s_size =  size.equals(NativeSize.LARGE) ? "2" : size.equals(NativeSize.MEDIUM) ? "1" : "0";
        StringBuilder sb = new StringBuilder(s_ratio)
                .append("<>")
                .append(s_size);
        UnityPlayer.UnitySendMessage("TapdaqV1", "_Android_hasNativeAdvertsAvailableForUnit", sb.toString());
    }

    @Override
    public void didFailToReachServer() {
        // This event is not logged, and it sends a readable message where the other events send an
        // empty or coded payload.
        UnityPlayer.UnitySendMessage("TapdaqV1", "_FailedToConnectToServer", "Failed to Connect to Tapdaq server");
    }
}
