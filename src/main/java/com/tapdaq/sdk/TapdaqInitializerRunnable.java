/*
 * Initializes the SDK as a Runnable. It fetches the advertising id and builds fresh
 * TapdaqProperties from the display, locale and stored preferences, then persists properties and
 * config. It then repeats the analytics boot-up call until it succeeds, and only then marks the
 * SDK initialized and starts the queues. If no advertising id is obtained, run does nothing
 * further. run can block indefinitely, and the advertising-id lookup throws on the main thread, so
 * it has to run off the UI thread.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

class TapdaqInitializerRunnable implements Runnable {

    private final String applicationId;
    private final String clientKey;
    private final Context context;
    private final TapdaqAnalyticsService service;
    private final TapdaqHelper tapdaqHelper;
    /**
     * Cached GCF of the screen height and width. setGreatestCommonFactor computes it on first use,
     * and both aspect-ratio getters share it.
     */
    private Integer greatestCommonFactor;


    TapdaqInitializerRunnable(String applicationId, String clientKey, Context context) {
        this.service = new TapdaqAnalyticsServiceImpl();
        this.tapdaqHelper = new TapdaqHelper();

        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.context = context;
    }

    @Override
    public void run() {
        String idfa = tapdaqHelper.getAdvertisementId(context);

        if (idfa != null) {
            updateProperties(applicationId, clientKey, idfa, context);

            Tapdaq.tapdaq().writePropertiesToSharedPreferences(); //to save any new idfa data
            Tapdaq.tapdaq().writeConfigToSharedPreferences(); //to save any previously loaded config
            Log.i("TAPDAQ", "Initializing Tapdaq. Version=" + AnalyticsJSONKeys.VALUE_SDK_IDENTIFIER);
            boolean initializationSuccessful = service.bootUp();

            // Retries every 10 seconds with no limit until a 2xx response arrives. An interrupted
            // sleep is logged and the loop continues.
            while (!initializationSuccessful) {
                Log.i("TAPDAQ", "Retrying initialization of tapdaq (will repeat every 10 seconds)");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Log.e("TAPDAQ", "Initialization thread was interrupted!)");
                    e.printStackTrace();
                }
                initializationSuccessful = service.bootUp();
            }

            // These three steps run only after a successful boot-up, and in this order.
            Tapdaq.tapdaq().stopOngoingInitialization();
            Tapdaq.tapdaq().setHasBeenInitialized();
            Tapdaq.tapdaq().initiateQueues(context);
        }
    }

    private void updateProperties(String applicationId, String clientKey, String idfa, Context context) {
        Tapdaq.tapdaq().updateProperties(new TapdaqProperties(applicationId,
                clientKey,
                idfa,
                getResolution(context),
                getCountry(context),
                getLocale(context),
                getAndroidVersion(),
                tapdaqHelper.getFrequencyExpiration(context),
                getAspectRatioHeight(context),
                getAspectRatioWidth(context),
                tapdaqHelper.getIsFirstBootup(context),
                getIsSlim()));
    }

    private String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;

        // Buckets the screen by pixel height, checking thresholds in the order written. The first
        // threshold the height does not exceed picks the ratio, and any taller screen falls
        // through to XXHDPI.
        if (height <= TapdaqScreenProperties.MDPI_HEIGHT_VALUE) {
            return TapdaqScreenProperties.MDPI_RATIO;
        }
        if (height <= TapdaqScreenProperties.HDPI_HEIGHT_VALUE) {
            return TapdaqScreenProperties.HDPI_RATIO;
        }
        if (height <= TapdaqScreenProperties.XHDPI_HEIGHT_VALUE) {
            return TapdaqScreenProperties.XHDPI_RATIO;
        }
        return TapdaqScreenProperties.XXHDPI_RATIO;
    }

    private String getAndroidVersion() {
        String version = Build.VERSION.RELEASE;

        // Keeps only digits and dots, so "7.1.2" stays and "8.0 beta" becomes "8.0". A release
        // string left empty falls back to "1.0".
        version = version.replaceAll("[^\\d.]", "");
        if (version.length() < 1) {
            version = "1.0";
        }

        return version;
    }

    private String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    private String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    private Integer getAspectRatioHeight(Context context) {
        setGreatestCommonFactor(context);
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // Reduced height: 1920 by 1080 pixels with a GCF of 120 gives 16 here, and the width
        // getter gives 9.
        return height / greatestCommonFactor;
    }

    private Integer getAspectRatioWidth(Context context) {
        setGreatestCommonFactor(context);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        return width / greatestCommonFactor;
    }

    public boolean getIsSlim() {
        // Doubles keep the fraction, so 1920 over 1080 gives about 1.78 rather than the integer 1.
        double width = context.getResources().getDisplayMetrics().widthPixels;
        double height = context.getResources().getDisplayMetrics().heightPixels;

        return height/width > TapdaqScreenProperties.FAT_VS_SLIM_RATIO_THRESHOLD;
    }

    private void setGreatestCommonFactor(Context context) {
        // Computed only once per runnable instance, so later display changes are not picked up.
        if (greatestCommonFactor == null) {
            int height = context.getResources().getDisplayMetrics().heightPixels;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            greatestCommonFactor = tapdaqHelper.getGreatestCommonFactor(height, width);
        }
    }

}
