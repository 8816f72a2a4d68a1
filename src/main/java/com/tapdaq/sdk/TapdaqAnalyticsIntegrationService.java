/*
 * Declares the three analytics posts, each returning an int result.
 */
package com.tapdaq.sdk;

import org.json.JSONObject;

interface TapdaqAnalyticsIntegrationService
{
  int bootUp(JSONObject payload);

  int sendImpression(JSONObject impressionData);

  int click(JSONObject clickData);
}
