package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server calls for ad queue data, returning raw org.json results for callers to parse.
 */
interface TapdaqQueueIntegrationService {

    JSONArray fetchBlockedTargetingIds(String applicationId, String clientKey);

    JSONObject fetchAdQueue(String applicationId, String clientKey);

    JSONObject fetchQueueIds(String applicationId, List<CreativeType> creativeTypes, String country, String locale, String os);
}
