/*
 * Analytics endpoint strings: two base addresses plus path suffixes for boot-up, click and
 * impression, returned raw by toString.
 */
package com.tapdaq.sdk;

enum TapdaqAnalyticsUrl {

    BASE_URL("https://ads.adnetwork.example/v2/analytics"),
    BASE_URL_TEST("http://test-ads.adnetwork.example/v2/analytics"),
    BOOTUP("/bootup"),
    CLICK("/click"),
    IMPRESSION("/impression");

    private final String url;

    TapdaqAnalyticsUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
