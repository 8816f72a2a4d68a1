package com.tapdaq.sdk;

/**
 * Every event has an empty default body, so a subclass overrides only the events it needs. An
 * override must match the parameter types exactly, because the deprecated CreativeType overloads
 * share names with the NativeAspectRatio/NativeSize ones. didDisplayInterstitial fires on the UI
 * thread after the dialog is shown.
 */
public class TapdaqCallbacks {

    /**
     * Overridable interface declarations to handle various ad events.
     **/

    /**
     * Called when an Interstitial is available to display (Landscape)
     **/
    public void hasLandscapeInterstitialAvailable() {
    }

    /**
     * Called when an Interstitial is available to display (Portrait)
     **/
    public void hasPortraitInterstitialAvailable() {
    }

    /**
     * Called when an Interstitial is not available to display (Landscape)
     **/
    public void hasNoLandscapeInterstitialAvailable() {
    }

    /**
     * Called when an Interstitial is not available to display (Portrait)
     **/
    public void hasNoPortraitInterstitialAvailable() {
    }


    /**
     * Called when an ad is about to be displayed to the user.
     **/
    public void willDisplayInterstitial() {
    }

    /**
     * Called when an ad is displayed to the user.
     **/
    public void didDisplayInterstitial() {
    }

    /**
     * Called when an error occurs attempting to display an ad.
     **/
    public void didFailToDisplayInterstitial() {
    }

    /**
     * Called when a user closes an ad.
     **/
    public void didCloseInterstitial() {
    }

    /**
     * Called when a user clicks / taps an ad.
     **/
    public void didClickInterstitial() {
    }


    /**
     * Called when no ads of the given creative type are available.
     **/
    @Deprecated
    public void hasNoAdsAvailable(CreativeType creativeType) {
    }

    /**
     * Called when ads of the given creative type are available.
     **/
    @Deprecated
    public void hasAdsAvailable(CreativeType creativeType) {
    }

    /**
     * Called when no native ads of the given aspect ratio and size are available.
     **/
    public void hasNoAdsAvailable(NativeAspectRatio aspectRatio, NativeSize size) {
    }

    /**
     * Called when native ads of the given aspect ratio and size are available.
     **/
    public void hasAdsAvailable(NativeAspectRatio aspectRatio, NativeSize size) {
    }

    /**
     * Called when Tapdaq fails to reach the server
     **/
    public void didFailToReachServer() {
    }

}
