/*
 * Holds the ad service base URLs, endpoint paths, query parameter names and the operating system
 * value as strings. toString returns the raw string, so a constant can be concatenated straight
 * into a request URL.
 */
package com.tapdaq.sdk;

enum AdUrls {
    BASE("https://ads.ad-service.example/v2"),
    TEST_BASE("http://test-ads.ad-service.example/v2"),

    URL_FETCH_QUEUE_IDS("/launch"),
    URL_FETCH_ADS("/ads"),
    URL_FETCH_BLOCKED_TARGETING_IDS("/blocked"),

    PARAM_IDFA("idfa"),
    PARAM_COUNTRY("country"),
    PARAM_OS("operatingSystem"),
    PARAM_OS_VERSION("operatingSystemVersion"),
    PARAM_RESOLUTION("resolution"),
    PARAM_CREATIVE_TYPES("creativeTypes"),
    PARAM_QUEUE_ID("queueId"),

    VALUE_OS("android")


    ;




    private final String value;

    AdUrls(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
