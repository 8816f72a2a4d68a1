/*
 * Holds the SDK's shared state behind one lazily made instance and passes adverts from per-format
 * queues to the screen. initialize must run first: it stores the keys, context, ad settings and
 * impression counts and starts the background initializer. displayInterstitial and fetchNativeAd
 * take adverts from queues. Each interstitial display updates the impression counter, whose period
 * resets lazily in impressionsInCurrentPeriod. Images are kept in imageCache, keyed by URL.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's one instance: it keeps the configuration, the device properties, the ad settings,
 * the impression counters, the ad queues and the image cache, and shows or hands out adverts.
 */
public class Tapdaq {

    /**
     * Package-visible; tapdaq() sets it on the first call.
     */
    static Tapdaq tapdaq;

    private final TapdaqHelper helper = new TapdaqHelper();
    private final QueueService queueService = new QueueServiceImpl();
    private final TapdaqAnalyticsService analyticsService = new TapdaqAnalyticsServiceImpl();
    private final Map<CreativeType, AdQueue> queues = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap allows no null keys or values, so caching a null bitmap or looking up a
     * null URL throws NullPointerException.
     */
    private final Map<String, Bitmap> imageCache = new ConcurrentHashMap<>();

    private TapdaqConfig config;
    private TapdaqProperties properties;
    private TapdaqCallbacks callbacks = new TapdaqCallbacks();
    private AdSettings adSettings;
    /**
     * Keyed by creative id; initialize replaces it with the counts stored on the device.
     */
    private Map<String, Integer> impressionCounter = new ConcurrentHashMap<>();
    private Context context;
    private String applicationId;
    private String clientKey;
    private boolean hasBeenInitialized;
    /**
     * Stops a second initializer from starting while one is running; stopOngoingInitialization
     * clears it.
     */
    private boolean initializationOngoing;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized Tapdaq tapdaq() {
        if (tapdaq == null) {
            tapdaq = new Tapdaq();
        }
        return tapdaq;
    }

    /**
     * Returns a fresh builder; nothing is stored until its initialize is called.
     */
    public TapdaqConfig initializeWithConfiguration() {
        return new TapdaqConfig();
    }

    /**
     * Keeps what the game passes and what earlier launches stored, then boots up on a background
     * thread, one initialization at a time.
     */
    synchronized void initialize(String applicationId, String clientKey, Activity activity, TapdaqCallbacks callbacks, TapdaqConfig config) {
        Context applicationContext = activity != null ? activity.getApplicationContext() : null;
        // Input that is rejected returns before any field changes, so an earlier good
        // initialization stays in place.
        if (!helper.isReadyToInitialize(applicationId, clientKey, applicationContext)) {
            return;
        }
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.context = applicationContext;
        // Null callbacks become a default instance, so callers of callbacks() need no null check.
        this.callbacks = callbacks != null ? callbacks : new TapdaqCallbacks();
        this.adSettings = helper.loadAdSettings(applicationContext);
        this.impressionCounter = helper.loadImpressionCounterMapFromSharedPreferences(applicationContext);

        // Properties are read back only after an earlier launch. On a first launch they stay null
        // unless updateProperties has already run.
        if (helper.hasPreviouslyBeenInitialized(applicationContext)) {
            TapdaqConfig storedConfig = helper.loadConfigFromSharedPreferences(applicationContext);
            Log.i("TAPDAQ", "Read back the stored configuration for " + storedConfig.getSupportedCreativeTypes()
                    + "; the one passed in is used and stored.");
            properties = helper.getPropertiesLoadedFromSharedPreferences(applicationContext);
        }
        this.config = config;

        // A second call while the first is still running updates the fields above but starts no
        // new thread.
        if (!initializationOngoing) {
            initializationOngoing = true;
            helper.threadStarter(new TapdaqInitializerRunnable(applicationId, clientKey, applicationContext), Thread.NORM_PRIORITY);
        }
    }

    synchronized void stopOngoingInitialization() {
        initializationOngoing = false;
    }

    void setHasBeenInitialized() {
        hasBeenInitialized = true;
    }

    TapdaqConfig config() {
        return config;
    }

    TapdaqProperties properties() {
        return properties;
    }

    TapdaqCallbacks callbacks() {
        return callbacks;
    }

    AdSettings adSettings() {
        return adSettings;
    }

    Context context() {
        return context;
    }

    Map<CreativeType, AdQueue> getQueues() {
        return queues;
    }

    void updateProperties(TapdaqProperties properties) {
        this.properties = properties;
    }

    void writePropertiesToSharedPreferences() {
        helper.writePropertiesToSharedPreferences(properties, context);
    }

    void writeConfigToSharedPreferences() {
        helper.writeConfigToSharedPreferences(config, context);
    }

    void initiateQueues(Context context) {
        // Blocked targeting ids are refreshed only when the game has turned IDFA blocking on.
        if (config.isBlockingIDFAs()) {
            queueService.updateBlockedTargetingIds(context);
        }
        queueService.updateQueueIdsAndCorrespondingQueues(context);
    }

    @Nullable
    Bitmap fetchCachedImage(String url) {
        // Null when the URL was never cached or has been removed.
        return imageCache.get(url);
    }

    void cacheImage(String url, Bitmap image) {
        imageCache.put(url, image);
    }

    /**
     * Removes the same URLs that CacheIntegrationServiceImpl.cache stores: the creative image,
     * plus the icon for a native advert.
     */
    void removeFromCache(Ad ad) {
        imageCache.remove(ad.getCreative().getImageUrl());
        if (ad instanceof NativeAd) {
            imageCache.remove(((NativeAd) ad).getIconUrl());
        }
    }

    /**
     * How often the creative was shown in the current frequency period; once the period has
     * passed, every count starts again and the next period is set.
     */
    synchronized int impressionsInCurrentPeriod(String creativeId) {
        // The reset is lazy. It happens on the first lookup after the expiry has passed, not on a
        // timer, and it clears every creative's count at once, both in memory and in storage.
        if (new Date().after(properties.getFrequencyCapExpiration())) {
            impressionCounter.clear();
            helper.clearImpressionCounterSharedPreferences(context);
            helper.updateFrequencyCapExpiration(context);
        }
        Integer count = impressionCounter.get(creativeId);
        // A creative with no entry has been shown 0 times this period.
        return count == null ? 0 : count;
    }

    /**
     * Counts a display for the creative's impression counter and the subscription's frequency
     * cap, and stores both.
     */
    synchronized void updateImpressionCounter(Ad ad, Context context) {
        String creativeId = ad.getCreative().getCreativeId();
        // Going through impressionsInCurrentPeriod applies any reset that is due first. So once
        // the period has passed, a creative with 4 old views gets a count of 1, not 5.
        int count = impressionsInCurrentPeriod(creativeId) + 1;
        impressionCounter.put(creativeId, count);
        helper.updateImpressionCounterSharedPreferences(creativeId, count, context);
        // The subscription's display tracker is updated apart from the per-creative count, and
        // both are written to storage.
        adSettings.trackNewDisplay(ad);
        helper.saveUpdatedAdSettings(adSettings, context);
    }

    /**
     * Shows an interstitial of the current orientation, or tells the callbacks that it can't.
     */
    public void displayInterstitial(Activity activity) {
        Ad ad = null;
        // When not ready, ad stays null, so every failure path ends in the single
        // didFailToDisplayInterstitial call below.
        if (helper.isReadyToDisplayInterstitial(applicationId, clientKey, hasBeenInitialized)) {
            CreativeType creativeType = helper.currentOrientationIsLandscape(activity)
                    ? CreativeType.INTERSTITIAL_LANDSCAPE : CreativeType.INTERSTITIAL_PORTRAIT;
            AdQueue queue = queues.get(creativeType);
            // An orientation that has no queue counts as no advert.
            ad = queue != null ? queue.fetchAdForDisplay() : null;
        }
        if (ad == null) {
            callbacks().didFailToDisplayInterstitial();
            return;
        }
        // The order is the callback, then the count, then the dialog, so the display is counted
        // before the dialog is handed to the UI thread.
        callbacks().willDisplayInterstitial();
        updateImpressionCounter(ad, activity);
        // The cast holds only if the interstitial queues hold InterstitialAd objects.
        helper.displayDialogOnUIThread(activity, (InterstitialAd) ad);
    }

    /**
     * A native advert of that ratio and size with its images attached, or null after telling the
     * callbacks passed in that there is none.
     */
    @Nullable
    public NativeAd fetchNativeAd(Context context, NativeAspectRatio aspectRatio, NativeSize size, TapdaqCallbacks callbacks) {
        // Constants are checked in declaration order. Each ratio and size pair names one constant,
        // so a non-null pair consults at most one queue.
        for (CreativeType creativeType : CreativeType.values()) {
            AdQueue queue = queues.get(creativeType);
            if (creativeType.getAspectRatio() == aspectRatio && creativeType.getSize() == size && queue != null) {
                NativeAd ad = (NativeAd) queue.fetchAdForDisplay();
                if (ad != null) {
                    // Records the format the advert came from; for example, _1X1 with LARGE sets
                    // SQUARE_LARGE.
                    ad.setCreativeType(creativeType);
                    return ad;
                }
            }
        }
        // Reports to the callbacks passed in, not to callbacks(), so the caller of this request is
        // the one told.
        callbacks.hasNoAdsAvailable(aspectRatio, size);
        return null;
    }

    void sendStats(final ImpressionData impressionData, Context context) {
        // The send is handed to helper.threadStarter instead of running on the caller's thread.
        helper.threadStarter(new Runnable() {
            @Override
            public void run() {
                analyticsService.sendImpression(impressionData);
            }
        }, Thread.NORM_PRIORITY);
    }

    void sendStats(final ClickData clickData, Context context) {
        // Clicks take the same path as impressions, through helper.threadStarter.
        helper.threadStarter(new Runnable() {
            @Override
            public void run() {
                analyticsService.click(clickData);
            }
        }, Thread.NORM_PRIORITY);
    }
}
