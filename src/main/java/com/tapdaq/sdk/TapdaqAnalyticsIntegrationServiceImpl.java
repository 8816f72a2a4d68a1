/*
 * Posts analytics JSON to the boot-up, impression and click endpoints, and picks the test or live
 * base URL from the config on each call. Each post builds a new HTTP client, sends Basic
 * authentication from the application id and client key plus an SDK identifier header, and returns
 * the response status code, or 0 on any exception.
 */
package com.tapdaq.sdk;

import android.util.Base64;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

class TapdaqAnalyticsIntegrationServiceImpl implements TapdaqAnalyticsIntegrationService
{
  @Override
  public int bootUp(JSONObject payload)
  {
    String url = getBaseUrl() + TapdaqAnalyticsUrl.BOOTUP;
    return postRequest(getCredentials(), url, payload);
  }

  @Override
  public int sendImpression(JSONObject impressionData)
  {
    String url = getBaseUrl() + TapdaqAnalyticsUrl.IMPRESSION;
    return postRequest(getCredentials(), url, impressionData);
  }

  @Override
  public int click(JSONObject clickData)
  {
    String url = getBaseUrl() + TapdaqAnalyticsUrl.CLICK;
    return postRequest(getCredentials(), url, clickData);
  }

  private int postRequest(String credentials, String url, JSONObject payload)
  {
    HttpPost httppost = new HttpPost(url);
    // NO_WRAP keeps line breaks out of the encoded credentials, which would otherwise corrupt the
    // header value.
    String base64EncodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));

    httppost.setHeader("Authorization", "Basic " + base64EncodedCredentials);
    httppost.setHeader(AnalyticsJSONKeys.SDK_IDENTIFIER, AnalyticsJSONKeys.VALUE_SDK_IDENTIFIER);

    HttpResponse response;

    try
    {
      StringEntity entity = new StringEntity(payload.toString());
      entity.setContentType(new BasicHeader("Content-Type", "application/json"));
      httppost.setEntity(entity);
      HttpClient httpClient = getNewHttpClient();
      response = httpClient.execute(httppost);
      httpClient.getConnectionManager().shutdown();
      // The raw status code is returned, so callers judge success themselves; a real response
      // never has status 0, which marks an exception.
      return response.getStatusLine().getStatusCode();
    } catch (Exception exception)
    {
      Log.e("TAPDAQ", "Something went wrong while trying to post analytics!", exception);
      return 0;
    }
  }

  /**
   * Package-private and overridable, so a subclass can supply a different client.
   */
  HttpClient getNewHttpClient()
  {
    return new DefaultHttpClient();
  }

  private String getCredentials()
  {
    return Tapdaq.tapdaq().properties().getApplicationId() + ":" +
        Tapdaq.tapdaq().properties().getClientKey();
  }

    private String getBaseUrl() {

        if(Tapdaq.tapdaq().config().testAdvertsEnabled()) {
            return TapdaqAnalyticsUrl.BASE_URL_TEST.toString();
        } else {
            return TapdaqAnalyticsUrl.BASE_URL.toString();
        }
    }
}
