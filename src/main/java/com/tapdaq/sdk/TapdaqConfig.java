/*
 * Collects the game's settings in a mutable builder whose with... methods return the same object,
 * so calls can be chained. Tapdaq keeps this object itself, not a copy, so builder calls made
 * after initialize still change the live settings.
 */
package com.tapdaq.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's choices for the SDK, set with the with... builders and handed to initialize().
 */
public class TapdaqConfig {
    /**
     * Each withCreativeTypesSupport call replaces the whole list instead of adding to it.
     */
    private final List<CreativeType> supportedCreativeTypes = new ArrayList<>();
    /**
     * Defaults to 5. It is boxed, so withMaxNumberOfCachedAdverts(null) stores null.
     */
    private Integer maxNumberOfCachedAdverts = 5;
    private boolean blockingIDFAs;
    /**
     * Stays 0 until withFrequencyCapping is called, and 0 turns off AdFilter's default frequency
     * preference.
     */
    private int frequencyCap;
    private int frequencyCapDurationInDays;
    private boolean testAdvertsEnabled;

    public TapdaqConfig withCreativeTypesSupport(CreativeType... creativeTypes) {
        // Example: calling with (SQUARE_SMALL) after (INTERSTITIAL_PORTRAIT, SQUARE_LARGE) leaves
        // only SQUARE_SMALL, and calling with no arguments leaves the list empty.
        supportedCreativeTypes.clear();
        supportedCreativeTypes.addAll(Arrays.asList(creativeTypes));
        return this;
    }

    public TapdaqConfig withMaxNumberOfCachedAdverts(Integer maxNumberOfCachedAdverts) {
        this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
        return this;
    }

    public TapdaqConfig withIDFABlocking(boolean blockingIDFAs) {
        this.blockingIDFAs = blockingIDFAs;
        return this;
    }

    /**
     * How often one creative may be shown in each period of durationInDays before others are
     * preferred; a cap of 0 sets no preference.
     */
    public TapdaqConfig withFrequencyCapping(int frequencyCap, int durationInDays) {
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = durationInDays;
        return this;
    }

    public TapdaqConfig withTestAdvertsEnabled(boolean testAdvertsEnabled) {
        this.testAdvertsEnabled = testAdvertsEnabled;
        return this;
    }

    public void initialize(String applicationId, String clientKey, Activity activity, TapdaqCallbacks callbacks) {
        // If Tapdaq rejects the keys, the previous config stays in use.
        Tapdaq.tapdaq().initialize(applicationId, clientKey, activity, callbacks, this);
    }

    List<CreativeType> getSupportedCreativeTypes() {
        // Returns the live list, so any change the caller makes changes the configuration.
        return supportedCreativeTypes;
    }

    Integer getMaxNumberOfCachedAdverts() {
        return maxNumberOfCachedAdverts;
    }

    boolean isBlockingIDFAs() {
        return blockingIDFAs;
    }

    int getFrequencyCap() {
        return frequencyCap;
    }

    int getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    boolean testAdvertsEnabled() {
        return testAdvertsEnabled;
    }
}
