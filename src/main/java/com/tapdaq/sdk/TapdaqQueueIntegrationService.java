/*
 * Declares network fetches for queue data: blocked targeting ids, one ad queue, and queue ids,
 * each taking credentials first.
 */
package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

interface TapdaqQueueIntegrationService {

    JSONArray fetchBlockedTargetingIds(String credentials, String idfa);

    JSONObject fetchAdQueue(String credentials, String queueId);

    JSONObject fetchQueueIds(String credentials, List<CreativeType> creativeTypes, String resolution, String country, String androidVersion);
}
