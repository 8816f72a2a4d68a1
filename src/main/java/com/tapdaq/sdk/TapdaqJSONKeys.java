/*
 * Keys for reading campaign and creative JSON; toString returns the raw key, and CREATIVE_ID maps
 * to "id".
 */
package com.tapdaq.sdk;

enum TapdaqJSONKeys {

    CAMPAIGNS("campaigns"),
    CREATIVE("creative"),
    CAMPAIGN_ID("campaignId"),
    APPLICATION_ID("appId"),
    CREATIVE_ID("id"),
    IMAGE_DATA("filedata"),
    URL("url");

    private final String jsonKey;

    TapdaqJSONKeys(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    @Override
    public String toString() {
        return jsonKey;
    }
}
