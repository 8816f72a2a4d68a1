/*
 * Builds JSON payloads for the three analytics events (boot-up, impression and click), hands each
 * one to the integration service, and turns the HTTP status it returns into a boolean. Device and
 * user fields are read from the shared properties through Tapdaq.tapdaq().properties(), so those
 * properties must be set before any send. The nested device-user object is rebuilt from those
 * properties on every call. Impressions and clicks share one set of ad fields, which
 * addAnalyticsData adds.
 */
package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import static com.tapdaq.sdk.AnalyticsJSONKeys.*;

class TapdaqAnalyticsServiceImpl implements TapdaqAnalyticsService {

    /**
     * Performs the actual send; each of its calls here returns the HTTP status code that decides
     * success.
     */
    private final TapdaqAnalyticsIntegrationService integrationService;


    TapdaqAnalyticsServiceImpl() {
        this.integrationService = new TapdaqAnalyticsIntegrationServiceImpl();
    }

    @Override
    public boolean bootUp() {
        JSONObject analyticsJSONObject = new JSONObject();

        try {
            // Timestamp in whole seconds: integer division drops the milliseconds, so 12,345 ms
            // becomes 12.
            analyticsJSONObject.put(DATE, System.currentTimeMillis() / 1000L);
            analyticsJSONObject.put(FIRST_BOOTUP, Tapdaq.tapdaq().properties().getIsFirstBootup());
            analyticsJSONObject.put(SDK_IDENTIFIER, VALUE_SDK_IDENTIFIER);
            analyticsJSONObject.put(DEVICE_USER, getDeviceUserJSON());

        } catch (JSONException e) {
            // A failed put is only logged; the request below still goes out with whatever keys
            // were added before the failure.
            Log.e("TAPDAQ", "Something went wrong while creating bootUp JSON for analytics!", e);
        }

        int responseCode = integrationService.bootUp(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    @Override
    public boolean sendImpression(ImpressionData impressionData) {
        JSONObject analyticsJSONObject = new JSONObject();

        try {
            addAnalyticsData(impressionData, analyticsJSONObject);

        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating impression JSON for analytics!", e);
        }

        int responseCode = integrationService.sendImpression(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    @Override
    public boolean click(ClickData clickData) {
        JSONObject analyticsJSONObject = new JSONObject();

        try {
            addAnalyticsData(clickData, analyticsJSONObject);
            // A click payload is the impression fields plus the click id.
            analyticsJSONObject.put(CLICK_ID, clickData.getClickId());

        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", e);
        }

        int responseCode = integrationService.click(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    /**
     * Adds the fields shared by impressions and clicks. The subscription id is put only when the
     * data reports one, so otherwise the key is absent rather than null.
     */
    private void addAnalyticsData(AnalyticsData data, JSONObject mainJSONObject) throws JSONException {
        mainJSONObject.put(APPLICATION_ID, data.getApplicationId());
        mainJSONObject.put(TARGETING_ID, data.getTargetingId());
        mainJSONObject.put(DATE, System.currentTimeMillis() / 1000L);
        mainJSONObject.put(CREATIVE_ID, data.getCreativeId());
        mainJSONObject.put(SDK_IDENTIFIER, VALUE_SDK_IDENTIFIER);
        mainJSONObject.put(ASPECT_RATIO_AD, getAdvertAspectRatioJSON(data));
        mainJSONObject.put(DEVICE_USER, getDeviceUserJSON());
        if (data.hasSubscriptionId()) {
            mainJSONObject.put(SUBSCRIPTION_ID, data.getSubscriptionId());
        }
    }

    /**
     * Nests the device object inside the device-user object. Country is lower-cased, so "GB" is
     * sent as "gb".
     */
    private JSONObject getDeviceUserJSON() throws JSONException {
        JSONObject deviceUserJSON = new JSONObject();

        deviceUserJSON.put(IDFA, Tapdaq.tapdaq().properties().getIdfa());
        deviceUserJSON.put(COUNTRY, Tapdaq.tapdaq().properties().country().toLowerCase());
        deviceUserJSON.put(LOCALE, Tapdaq.tapdaq().properties().locale());
        deviceUserJSON.put(DEVICE, getDeviceJSON());

        return deviceUserJSON;
    }

    private JSONObject getDeviceJSON() throws JSONException {
        JSONObject deviceJSON = new JSONObject();

        // Manufacturer and model are joined by a hyphen, so "maker" and "one" give "maker-one".
        deviceJSON.put(DEVICE_MODEL, Build.MANUFACTURER + "-" + Build.MODEL);
        deviceJSON.put(OS, VALUE_OS);
        deviceJSON.put(OS_VERSION, Tapdaq.tapdaq().properties().androidVersion());
        deviceJSON.put(ASPECT_RATIO_DEVICE, getDeviceAspectRatioJSON());
        deviceJSON.put(RESOLUTION, Tapdaq.tapdaq().properties().resolution());

        return deviceJSON;
    }

    private JSONObject getDeviceAspectRatioJSON() throws JSONException {
        JSONObject deviceAspectRatioJSON = new JSONObject();

        deviceAspectRatioJSON.put(ASPECT_RATIO_DEVICE_HEIGHT, Tapdaq.tapdaq().properties().getAspectRatioHeight());
        deviceAspectRatioJSON.put(ASPECT_RATIO_DEVICE_WIDTH, Tapdaq.tapdaq().properties().getAspectRatioWidth());

        return deviceAspectRatioJSON;
    }

    private JSONObject getAdvertAspectRatioJSON(AnalyticsData data) throws JSONException {
        JSONObject advertAspectRatioJSON = new JSONObject();

        // The ad ratio depends only on the creative type, which CreativeAspectRatioService maps to
        // a height and a width.
        advertAspectRatioJSON.put(ASPECT_RATIO_AD_HEIGHT, CreativeAspectRatioService.getAspectRatioHeight(data.getCreativeType()));
        advertAspectRatioJSON.put(ASPECT_RATIO_AD_WIDTH, CreativeAspectRatioService.getAspectRatioWidth(data.getCreativeType()));

        return advertAspectRatioJSON;
    }

    /**
     * Any 2xx status counts as success, both ends inclusive: 200 and 299 pass, while 199 and 300
     * fail. A failure is logged as a warning with the code.
     */
    private boolean isHttpOk(int responseCode) {
        boolean isOK = 200 <= responseCode && 299 >= responseCode;

        if (!isOK) {
            Log.w("TAPDAQ", "Analytics http response code: " + responseCode);
        }
        return isOK;
    }


}
