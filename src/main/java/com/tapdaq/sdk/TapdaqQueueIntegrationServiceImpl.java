/*
 * Builds authenticated GET requests to the ad server's queue-id, ad-queue and blocked-targeting-id
 * endpoints and turns the replies into JSON. Each public fetch method builds query pairs and
 * appends them to a base URL, which is chosen on each call from the global test-advert setting. It
 * then hands that URL to getResponse, which blocks and retries until a reply arrives. The reply
 * passes through getJSONString, which yields text only for an OK status, and is then parsed as an
 * object or an array. A non-OK status, a read failure or a parse failure all end in null.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class communicates with the Tapdaq API.
 */
class TapdaqQueueIntegrationServiceImpl implements TapdaqQueueIntegrationService {

    @Override
    @Nullable
    public JSONObject fetchQueueIds(String credentials, List<CreativeType> creativeTypes, String resolution, String country, String androidVersion) {
        // creativeTypes must be non-empty and every parameter value non-null, because
        // getCommaSeparatedString and createParameterPair call methods on them; the OS pair always
        // comes from a constant.
        List<NameValuePair> parameters = createParameters(
                createParameterPair(AdUrls.PARAM_CREATIVE_TYPES, getCommaSeparatedString(creativeTypes)),
                createParameterPair(AdUrls.PARAM_RESOLUTION, resolution),
                createParameterPair(AdUrls.PARAM_COUNTRY, country),
                createParameterPair(AdUrls.PARAM_OS_VERSION, androidVersion),
                createParameterPair(AdUrls.PARAM_OS, AdUrls.VALUE_OS));
        String fetchQueueIdsUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_QUEUE_IDS, parameters);
        // A server-issue status gets past getResponse but is rejected by getJSONString, so the
        // caller sees null for it.
        return getJsonObject(getResponse(credentials, fetchQueueIdsUrl));
    }

    @Override
    @Nullable
    public JSONObject fetchAdQueue(String credentials, String queueId) {
        String fetchAdQueueUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_ADS,
                createParameters(createParameterPair(AdUrls.PARAM_QUEUE_ID, queueId)));
        return getJsonObject(getResponse(credentials, fetchAdQueueUrl));
    }

    @Override
    @Nullable
    public JSONArray fetchBlockedTargetingIds(String credentials, String idfa) {
        String fetchBlockedTargetingIdsUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_BLOCKED_TARGETING_IDS,
                createParameters(createParameterPair(AdUrls.PARAM_IDFA, idfa)));
        // The reply is parsed as a top-level array, so an object reply fails to parse and yields
        // null.
        return getJsonArray(getResponse(credentials, fetchBlockedTargetingIdsUrl));
    }

    /**
     * Returns null in three cases: no response, a status other than OK (getJSONString then yields
     * null), or text that is not a JSON array; only the last case is logged here.
     */
    @Nullable
    private JSONArray getJsonArray(HttpResponse response) {
        if (response != null) {
            String inputStr = getJSONString(response);
            JSONArray json = null;
            if (inputStr != null) {
                try {
                    json = new JSONArray(inputStr);
                } catch (JSONException e) {
                    Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
                }
            }
            return json;
        }
        return null;
    }

    /**
     * Same flow as getJsonArray, but the text is parsed as a JSON object.
     */
    @Nullable
    private JSONObject getJsonObject(HttpResponse response) {
        if (response != null) {
            String inputStr = getJSONString(response);
            JSONObject json = null;
            if (inputStr != null) {
                try {
                    json = new JSONObject(inputStr);
                } catch (JSONException e) {
                    Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
                }
            }
            return json;
        }
        return null;
    }

    /**
     * Blocks the calling thread. Any status that is neither OK nor a server issue, and every
     * IOException, waits 10 seconds and tries again with no upper limit, so a host that never
     * answers keeps this call alive indefinitely.
     */
    @Nullable
    private HttpResponse getResponse(String credentials, String url) {
        HttpGet httpGet = new HttpGet(url);
        // The "appId:clientKey" credentials are sent as Basic auth; NO_WRAP keeps the header on one
        // line.
        String encodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
        httpGet.setHeader("Authorization", "Basic " + encodedCredentials);
        httpGet.setHeader(AnalyticsJSONKeys.SDK_IDENTIFIER, AnalyticsJSONKeys.VALUE_SDK_IDENTIFIER);
        // The same HttpGet and headers are reused on every attempt, while each attempt gets a
        // fresh client from getNewHttpClient.
        while (true) {
            try {
                HttpClient httpClient = getNewHttpClient();

                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                // Only an OK or a server-issue status, as judged by TapdaqUtil, leaves the loop
                // with a response; any other status goes to the retry branch and never reaches the
                // caller.
                if (!TapdaqUtil.isHttpOk(statusLine) && !TapdaqUtil.isHavingServerIssues(statusLine)) {
                    // retry to fetch in a few seconds, closing the abandoned response's connection
                    httpClient.getConnectionManager().shutdown();
                    Log.i("TAPDAQ", "Retrying fetching (will repeat every 10 seconds)");
                    TapdaqUtil.wait(10000);
                    continue;
                }
                return response;
            } catch (IOException e) {
                // The failure callback fires on every failed attempt, so listeners may be told
                // many times during one blocked call.
                Tapdaq.tapdaq().callbacks().didFailToReachServer();
                Log.w("TAPDAQ", "Failed to fetch from the server. Retrying fetching (will repeat every 10 seconds)");
                TapdaqUtil.wait(10000);
            }
        }
    }

    @Nullable
    private String getJSONString(HttpResponse response) {
        // getResponse also returns server-issue statuses, and those end here with a warning and
        // null.
        if (!TapdaqUtil.isHttpOk(response.getStatusLine())) {
            Log.w("TAPDAQ", "Error contacting server. HTTP status code: " + response.getStatusLine().getStatusCode());
        } else {
            StringBuilder responseStrBuilder = new StringBuilder();

            try {
                InputStream inputStream = response.getEntity().getContent();

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String inputStr;
                // readLine drops line breaks and the lines are joined without them, which the JSON
                // parser tolerates because outside string values they are only whitespace.
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                streamReader.close();
            } catch (IOException e) {
                Log.e("TAPDAQ", "Failed to transform response to JSON.", e);
                return null;
            }
            return responseStrBuilder.toString();
        }
        return null;
    }

    private BasicNameValuePair createParameterPair(AdUrls parameterKey, Object parameterValue) {
        // Both key and value are turned into text with toString, so a null value throws
        // NullPointerException.
        return new BasicNameValuePair(parameterKey.toString(), parameterValue.toString());
    }

    private List<NameValuePair> createParameters(NameValuePair... parameterPar) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        return Arrays.asList(parameterPar);
    }

    private String generateUrlWithParameters(String url, List<NameValuePair> queryParameters) {
        // Pairs are form-encoded in UTF-8 and joined with '&'; for example, a value of 'a b' is
        // sent as 'a+b'.
        return url + "?" + URLEncodedUtils.format(queryParameters, "UTF-8");
    }

    /**
     * Package-private and not final, so a subclass in the package can supply a different client;
     * getResponse asks for a new one on every attempt.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    private String getCommaSeparatedString(List<CreativeType> creativeTypes) {
        StringBuilder result = new StringBuilder();
        for (CreativeType creativeType : creativeTypes) {
            result.append(creativeType.toStringForJSON());
            result.append(",");
        }

        // Drops the trailing comma: two types whose JSON names are x and y give 'x,y,' and then
        // 'x,y'. An empty list turns this into substring(0, -1), which throws
        // StringIndexOutOfBoundsException.
        return result.substring(0, result.length() - 1);
    }

    private String getAdBaseUrl() {
        // Read on every request, so a change to the test-advert flag in the global config affects
        // the next fetch without rebuilding this object.
        return Tapdaq.tapdaq().config().testAdvertsEnabled()
                ? AdUrls.TEST_BASE.toString()
                : AdUrls.BASE.toString();
    }

}
