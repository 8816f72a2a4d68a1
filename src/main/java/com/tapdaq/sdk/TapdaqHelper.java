/*
 * Gathers Android-side chores for the SDK. These cover background-thread and UI-thread dispatch,
 * readiness checks, and SharedPreferences storage of impression counters, frequency-cap expiry and
 * the first-boot flag. Config, properties and ad settings are passed through to a repository,
 * which is created lazily from the first Context given and then reused. The direct
 * SharedPreferences methods open the file named NAME on each call. Their writes use apply, which
 * returns at once and writes in the background; clearSharedPreferences instead uses commit.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static com.tapdaq.sdk.TapdaqSharedPreferencesKeys.*;

class TapdaqHelper {

    /**
     * Null until first use; see tapdaqRepository(Context).
     */
    private TapdaqRepository tapdaqRepository;


    /**
     * Priority must be set before start. Thread.setPriority accepts only 1 to 10 (MIN_PRIORITY to
     * MAX_PRIORITY) and throws IllegalArgumentException otherwise.
     */
    void threadStarter(Runnable runner, int priority) {
        Thread thread = getThread(runner);

        thread.setPriority(priority);
        thread.start();
    }

    boolean isReadyToDisplayInterstitial(String applicationId, String clientKey, boolean hasBeenInitialized) {

        // The checks short-circuit, so evaluation stops at the first one that fails; both
        // credential checks share one message.
        return ValidationLog.notNull(applicationId, "Tapdaq has not been intialized with credentials!")
                && ValidationLog.notNull(clientKey, "Tapdaq has not been intialized with credentials!")
                && ValidationLog.isTrue(hasBeenInitialized, "Tapdaq has not been initialized!");
    }

    boolean hasPreviouslyBeenInitialized(Context context) {
        return tapdaqRepository(context)
                .hasInitializationDataBeenPersistedPreviously();
    }

    boolean isReadyToInitialize(String applicationId, String clientKey, Context context) {

        return  ValidationLog.notNull(applicationId, "ApplicationId is missing!")
                && ValidationLog.notNull(clientKey, "ClientKey is missing!")
                && ValidationLog.notNull(context, "Context is missing!");
    }

    /**
     * Dialogs must be shown on the UI thread. The runnable therefore runs at once when already on
     * the main looper, and otherwise is posted to a Handler bound to the main looper.
     */
    void displayDialogOnUIThread(Context context, InterstitialAd interstitialToBeDisplayed) {
        Runnable displayDialogRunnable = getDialogDisplayerRunnable(context, interstitialToBeDisplayed);
        if (currentThreadIsUIThread()) {
            displayDialogRunnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(displayDialogRunnable);
        }
    }

    boolean currentOrientationIsLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @SuppressWarnings("unused")
    public Map<CreativeType, AdQueue> loadQueueIdsFromSharedPreferences(Context context) {
        return tapdaqRepository(context).fetchEmptyQueuesWithQueueIds();
    }


    private Runnable getDialogDisplayerRunnable(final Context context, final InterstitialAd interstitialToBeDisplayed) {
        return new Runnable() {
            @Override
            public void run() {
                // Order matters: impression stats are sent before the dialog is shown, and the
                // didDisplayInterstitial callback fires only after show() returns.
                InterstitialDialog dialog = getInterstitialDialog(context, interstitialToBeDisplayed);
                Tapdaq.tapdaq().sendStats(dialog.getImpressionData(), context);
                dialog.show();
                Tapdaq.tapdaq().callbacks().didDisplayInterstitial();
            }
        };
    }

    private boolean currentThreadIsUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Thread factory used by threadStarter; the runnable is not started here.
     */
    Thread getThread(Runnable runner) {
        return new Thread(runner);
    }

    InterstitialDialog getInterstitialDialog(Context context, InterstitialAd interstitialToBeDisplayed) {
        return new InterstitialDialog(context, interstitialToBeDisplayed);
    }

    @Nullable
    public String getAdvertisementId(Context context) {

        String idfa = null;
        try {
            // The Play services lookup blocks and throws if called on the main thread. Every
            // failure is caught as Throwable, errors included, and leaves the result null.
            idfa = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();

        } catch (Throwable e) {
            Log.e("TAPDAQ", "Something went wrong while getting advertisement id!", e);
        }

        return idfa;
    }

    TapdaqConfig loadConfigFromSharedPreferences(Context context) {
        return tapdaqRepository(context).fetchConfig();
    }

    TapdaqProperties getPropertiesLoadedFromSharedPreferences(Context context) {
        return tapdaqRepository(context).fetchProperties();
    }

    //SHARED PREFERENCES for Impression Counters (identified by creativeId)
    @SuppressWarnings("unchecked")
    public ConcurrentHashMap<String, Integer> loadImpressionCounterMapFromSharedPreferences(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        ConcurrentHashMap<String, Integer> impressionCounter = new ConcurrentHashMap<>();
        // Scans every stored entry. Any key containing IMPRESSION_COUNTER is treated as a counter
        // written by updateImpressionCounterSharedPreferences, in the form counter prefix,
        // delimiter, creativeId.
        Map<String, ?> allEntries = preferences.getAll();
        for (String key : allEntries.keySet()) {
            if (key.contains(IMPRESSION_COUNTER)) {
                // Index 1 is the part after the first delimiter, so a key ending in delimiter plus
                // "abc" yields "abc". split treats the delimiter as a regular expression.
                String creativeId = key.split(IMPRESSION_COUNTER_DELIMITER)[1];
                // Counters are stored with putInt, so each value comes back boxed as an Integer.
                Integer count = (Integer) allEntries.get(key);
                impressionCounter.put(creativeId, count);
            }
        }
        return impressionCounter;
    }

    @SuppressWarnings("unused")
    public void clearImpressionCounterSharedPreferences(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Map<String, ?> allEntries = preferences.getAll();
        // Only counter keys are removed, and other preferences stay. All removals are batched in
        // one editor and applied once.
        for (String key : allEntries.keySet()) {
            if (key.contains(IMPRESSION_COUNTER)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public void updateImpressionCounterSharedPreferences(String creativeId, int numberOfImpressions, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites the stored count for this creative; the value passed in is the new total, not
        // an increment.
        editor.putInt(IMPRESSION_COUNTER + IMPRESSION_COUNTER_DELIMITER + creativeId, numberOfImpressions);
        editor.apply();
    }

    Date getFrequencyExpiration(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        // 0 is the default when nothing is stored and means no expiration has been saved yet.
        Long frequencyCapExpiration = preferences.getLong(FREQUENCY_CAP_EXPIRATION_TIME, 0);
        Integer frequencyCapDurationInDays = preferences.getInt(FREQUENCY_CAP_DURATION_IN_DAYS, 0);

        Date date;
        // With no stored expiration, the result is now plus the stored duration: 7 days adds
        // 604,800,000 ms. If no duration is stored either, it defaults to 0 and the result is
        // simply now.
        if (frequencyCapExpiration == 0) {
            date = new Date();
            date.setTime(date.getTime() + getDaysInMilliseconds(frequencyCapDurationInDays));
        } else {
            date = new Date(frequencyCapExpiration);
        }
        return date;
    }

    public AdSettings loadAdSettings(Context context) {
        return tapdaqRepository(context).fetchAdSettings();
    }

    void updateFrequencyCapExpiration(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // The new expiration is now plus the configured duration, so 2 days adds 172,800,000 ms.
        // It is set on the in-memory properties and persisted, so both hold the same value.
        int frequencyCapDurationInDays = Tapdaq.tapdaq().config().getFrequencyCapDurationInDays();
        long newExpiration = new Date().getTime() + getDaysInMilliseconds(frequencyCapDurationInDays);

        Tapdaq.tapdaq().properties().setFrequencyCapExpiration(new Date(newExpiration));
        editor.putLong(FREQUENCY_CAP_EXPIRATION_TIME, newExpiration);
        editor.apply();
    }

    void saveUpdatedAdSettings(AdSettings adSettings, Context context) {
        tapdaqRepository(context).persistUpdatedAdSettings(adSettings);
    }

    void writePropertiesToSharedPreferences(TapdaqProperties tapdaqProperties, Context context) {
        tapdaqRepository(context).persistProperties(tapdaqProperties);
    }

    void writeConfigToSharedPreferences(TapdaqConfig tapdaqConfig, Context context) {
        tapdaqRepository(context).persistConfiguration(tapdaqConfig);
    }

    //SHARED PREFERENCES
    SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    void clearSharedPreferences(Context context) {
        // commit writes synchronously, so the clear is on disk before this returns. It removes
        // every key in the file, including counters, the frequency-cap values and the first-boot
        // flag.
        getSharedPreferences(context).edit().clear().commit();
    }

    private long getDaysInMilliseconds(int numberOfDays) {
        // Converts whole days to milliseconds: 3 days gives 259,200,000.
        return TimeUnit.MILLISECONDS.convert(numberOfDays, TimeUnit.DAYS);
    }

    int getGreatestCommonFactor(int numerator, int denominator) {
        // Euclid's algorithm. gcf(1920, 1080) steps through (1080, 840), (840, 240), (240, 120)
        // and (120, 0), then returns 120. With both arguments 0 it returns 0.
        return (denominator == 0) ? numerator : getGreatestCommonFactor(denominator, numerator % denominator);
    }

    boolean getIsFirstBootup(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        // Only the presence of the key matters, not its value. The first call finds no key, stores
        // it and returns true; every later call returns false until preferences are cleared.
        boolean firstBootup = !preferences.contains(IS_FIRST_BOOTUP);
        if (firstBootup) {
            preferences.edit().putBoolean(IS_FIRST_BOOTUP, false).apply();
        }

        return firstBootup;
    }

    private TapdaqRepository tapdaqRepository(Context context) {
        // The Context from the first call is kept, and later calls reuse that repository whatever
        // Context they pass.
        if (tapdaqRepository == null) {
            tapdaqRepository = new TapdaqRepositoryImpl(context);
        }

        return tapdaqRepository;
    }

}
