/*
 * Interstitial kind of ad that passes every argument straight to the Ad constructor; the frequency
 * cap and its duration in days may be null.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

class InterstitialAd extends Ad {
    public InterstitialAd(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl, boolean shouldBlockWhenAppIsInstalled, @Nullable Integer frequencyCap, @Nullable Integer frequencyCapDurationInDays) {
        super(applicationId, subscriptionId, targetingId, storeId, customUrl, shouldBlockWhenAppIsInstalled, frequencyCap, frequencyCapDurationInDays);
    }
}
