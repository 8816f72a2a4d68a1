package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds analytics payloads and reports success only when the integration service answers with a
 * 2xx code.
 */
class TapdaqAnalyticsServiceImpl implements TapdaqAnalyticsService {

    private final TapdaqAnalyticsIntegrationService integrationService;


    TapdaqAnalyticsServiceImpl() {
        this.integrationService = new TapdaqAnalyticsIntegrationServiceImpl();
    }

    @Override
    public boolean bootUp() {
        JSONObject analyticsJSONObject = new JSONObject();

        // A JSONException only logs; the partly filled object is still sent, keeping the keys put
        // before the failure.
        try {
            // Seconds, not milliseconds: 1234567 ms becomes 1234.
            analyticsJSONObject.put("dateCreated", System.currentTimeMillis() / 1000L);
            analyticsJSONObject.put("firstBootup", Tapdaq.tapdaq().properties().getIsFirstBootup());
            analyticsJSONObject.put("sdkIdentifier", "android-sdk_2.4.3");
            analyticsJSONObject.put("deviceUser", getDeviceUserJSON());

        } catch (JSONException e) {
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
            // Added after the shared fields, so it is missing if addAnalyticsData throws.
            analyticsJSONObject.put("clickId", clickData.getClickId());

        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", e);
        }

        int responseCode = integrationService.click(analyticsJSONObject);
        return isHttpOk(responseCode);
    }

    private void addAnalyticsData(AnalyticsData data, JSONObject mainJSONObject) throws JSONException {
        mainJSONObject.put("advertiserId", data.getApplicationId());
        mainJSONObject.put("targetingId", data.getTargetingId());
        mainJSONObject.put("dateCreated", System.currentTimeMillis() / 1000L);
        mainJSONObject.put("creativeId", data.getCreativeId());
        mainJSONObject.put("sdkIdentifier", "android-sdk_2.4.3");
        mainJSONObject.put("advertAspectRatio", getAdvertAspectRatioJSON(data));
        mainJSONObject.put("deviceUser", getDeviceUserJSON());
        // The key is left out entirely when there is no subscription, rather than sent as null.
        if (data.hasSubscriptionId()) {
            mainJSONObject.put("subscriptionId", data.getSubscriptionId());
        }
    }

    private JSONObject getDeviceUserJSON() throws JSONException {
        JSONObject deviceUserJSON = new JSONObject();

        deviceUserJSON.put("identifier", Tapdaq.tapdaq().properties().getIdfa());
        // A null country throws NullPointerException, which the JSONException handlers do not
        // catch.
        deviceUserJSON.put("country", Tapdaq.tapdaq().properties().country().toLowerCase());
        deviceUserJSON.put("locale", Tapdaq.tapdaq().properties().locale());
        deviceUserJSON.put("device", getDeviceJSON());

        return deviceUserJSON;
    }

    private JSONObject getDeviceJSON() throws JSONException {
        JSONObject deviceJSON = new JSONObject();

        deviceJSON.put("deviceModel", Build.MANUFACTURER + "-" + Build.MODEL);
        deviceJSON.put("operatingSystem", "android");
        deviceJSON.put("operatingSystemVersion", Tapdaq.tapdaq().properties().androidVersion());
        deviceJSON.put("aspectRatio", getDeviceAspectRatioJSON());
        deviceJSON.put("resolution", Tapdaq.tapdaq().properties().resolution());

        return deviceJSON;
    }

    private JSONObject getDeviceAspectRatioJSON() throws JSONException {
        JSONObject deviceAspectRatioJSON = new JSONObject();

        deviceAspectRatioJSON.put("height", Tapdaq.tapdaq().properties().getAspectRatioHeight());
        deviceAspectRatioJSON.put("width", Tapdaq.tapdaq().properties().getAspectRatioWidth());

        return deviceAspectRatioJSON;
    }

    private JSONObject getAdvertAspectRatioJSON(AnalyticsData data) throws JSONException {
        JSONObject advertAspectRatioJSON = new JSONObject();

        // The advert ratio comes from the creative type alone, not from the image's own size.
        advertAspectRatioJSON.put("height", CreativeAspectRatioService.getAspectRatioHeight(data.getCreativeType()));
        advertAspectRatioJSON.put("width", CreativeAspectRatioService.getAspectRatioWidth(data.getCreativeType()));

        return advertAspectRatioJSON;
    }

    /**
     * Any code outside 200..299, including 0 or a negative value, logs a warning and counts as
     * failure.
     */
    private boolean isHttpOk(int responseCode) {
        boolean isOK = 200 <= responseCode && 299 >= responseCode;

        if (!isOK) {
            Log.w("TAPDAQ", "Analytics http response code: " + responseCode);
        }
        return isOK;
    }


}
