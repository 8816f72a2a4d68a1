package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * What every advert carries: its ids, where a click leads, whether it is hidden once its app is
 * installed, and its subscription's optional frequency cap.
 */
public class Ad {
    /**
     * Package-visible, so SDK classes read these ids directly.
     */
    final String applicationId;
    final String subscriptionId;
    final String targetingId;
    private final String storeId;
    private final String customUrl;
    private final boolean isBlockingIfAlreadyInstalled;
    /**
     * Boxed so that "no cap" (null) differs from a cap of zero; both are null for an uncapped
     * subscription.
     */
    private final Integer frequencyCap;
    private final Integer frequencyCapDurationInDays;
    /**
     * The only mutable field; null until setCreative. Code that calls getCreative() needs it set.
     */
    private Creative creative;

    Ad(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl,
       boolean isBlockingIfAlreadyInstalled, @Nullable Integer frequencyCap, @Nullable Integer frequencyCapDurationInDays) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getTargetingId() {
        return targetingId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    String getStoreId() {
        return storeId;
    }

    boolean isBlockingIfAlreadyInstalled() {
        return isBlockingIfAlreadyInstalled;
    }

    Creative getCreative() {
        return creative;
    }

    void setCreative(Creative creative) {
        this.creative = creative;
    }

    /**
     * Displays are counted only for a subscription that has both a cap and its duration.
     */
    boolean isTrackingDisplays() {
        // One missing value turns tracking off.
        return subscriptionId != null && frequencyCap != null && frequencyCapDurationInDays != null;
    }

    /**
     * The cap belongs to the subscription, so every advert of it shares one tracker.
     */
    String getSubscriptionFrequencyCapId() {
        return subscriptionId;
    }

    Integer getFrequencyCap() {
        return frequencyCap;
    }

    Integer getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    /**
     * Opens the custom URL when the advert has one, else the app's store page.
     */
    Intent getClickIntent(Context context) {
        // A custom URL wins even when a store id exists. With neither, concatenation yields a URL
        // ending in "null".
        String url = customUrl != null ? customUrl : StoreUrl.BASE + storeId;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
