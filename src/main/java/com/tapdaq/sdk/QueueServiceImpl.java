/*
 * Talks to the queue server through an integration service and turns its JSON into the SDK's
 * in-memory state. updateQueueIdsAndCorrespondingQueues fetches one queue id per supported
 * creative type, prunes and adds entries in Tapdaq's queue map, assigns changed ids, updates those
 * queues and saves the id list to shared preferences. fetchAds downloads one queue and parses each
 * advert into a NativeAd when it has metadata, otherwise an InterstitialAd.
 * updateBlockedTargetingIds replaces the excluded targeting ids in the ad settings and persists
 * them. Each request authenticates with the appId:clientKey string built from Tapdaq's properties.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.tapdaq.sdk.TapdaqSharedPreferencesKeys.*;

class QueueServiceImpl implements QueueService
{
    /**
     * One integration service instance is created per QueueServiceImpl and shared by all of its
     * requests.
     */
    private final TapdaqQueueIntegrationService integrationService =
            new TapdaqQueueIntegrationServiceImpl();

    /**
     * Created lazily by tapdaqRepository(Context) and reused afterwards, so only the context of
     * the first call is used.
     */
    private TapdaqRepository tapdaqRepository;

    /**
     * Returns an empty list when queueId is null or the fetch fails, the ads in server order on
     * success, and null when any advert fails to parse, because convertToAds drops the whole list
     * on a JSONException.
     */
    @Override
    public List<Ad> fetchAds(String queueId)
    {
        JSONObject response = validateQueueIdAndFetch(queueId);

        List<Ad> ads;

        if (response == null)
        {
            Log.e("TAPDAQ", "Failed to fetch ad queue from server! queueId=" + queueId);
            ads = new ArrayList<>();
        } else
        {
            ads = convertToAds(response, queueId);
        }

        return ads;
    }

    /**
     * A null map from fetchQueueIds means the fetch or parse failed, and nothing changes; an empty
     * map, given when no creative types are supported, passes the check and clears every stored
     * queue and the saved id list.
     */
    @Override
    public void updateQueueIdsAndCorrespondingQueues(Context context)
    {
        Map<CreativeType, String> fetchedQueueIds = fetchQueueIds();

        if (fetchedQueueIds != null)
        {
            Log.i("TAPDAQ", "Updating queue ids to matched the fetched ones.");
            Map<CreativeType, AdQueue> storedQueues =
                    Tapdaq.tapdaq().getQueues();

            // Order matters: addNewQueuesToStored must run before updateQueueIdsAndQueues, which
            // looks up every fetched type in storedQueues and would get null for a type not yet
            // added.
            removeRedundantQueuesFromStored(storedQueues, fetchedQueueIds);
            addNewQueuesToStored(storedQueues, fetchedQueueIds);
            updateQueueIdsAndQueues(storedQueues, fetchedQueueIds);

            Log.i("TAPDAQ", "Writing queue ids to shared preferences.");
            writeQueueIdsToSharedPreferences(storedQueues, context);
            Log.i("TAPDAQ", "Done updating queue ids.");
        }
    }
    /**
     * On a null response or a JSON error it returns early and leaves the current excluded ids
     * untouched; only a fully read array replaces them.
     */
    @Override
    public void updateBlockedTargetingIds(Context context) {
        Log.i("TAPDAQ", "IDFA blocking is enabled. Will now update blocked targeting ids.");

        List<String> updatedTargetingIds = new ArrayList<>();
        try {
            JSONArray response = integrationService.fetchBlockedTargetingIds(getCredentials(),
                    Tapdaq.tapdaq().properties().getIdfa());
            if (!ValidationLog.notNull(response, "Failed to fetch blocked targeting ids from server")) {
                return;
            }

            Log.i("TAPDAQ", "Fetched " + response.length() + " blocked targeting ids from the server");

            for (int i = 0; i < response.length(); i++) {
                updatedTargetingIds.add(response.getString(i));
            }
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Couldn't convert fetched targeting ids to JSON!", e);
            return;
        }

        // The settings are updated in memory first, then persisted through the lazily created
        // repository.
        Tapdaq.tapdaq().adSettings().updateExcludedTargetingIds(updatedTargetingIds);
        tapdaqRepository(context).persistUpdatedAdSettings(Tapdaq.tapdaq().adSettings());
    }

    /**
     * With no supported creative types it returns an empty, immutable map rather than null, so the
     * caller still runs its sync and clears all queues.
     */
    @Nullable
    private Map<CreativeType, String> fetchQueueIds()
    {
        List<CreativeType> supportedCreativeTypes = Tapdaq.tapdaq().config().getSupportedCreativeTypes();
        Map<CreativeType, String> queueIds;

        if (supportedCreativeTypes == null || supportedCreativeTypes.isEmpty())
        {
            Log.w("TAPDAQ", "Missing supported creative types - this means there will be no queue ids and no ads.");
            queueIds = Collections.emptyMap();
        } else
        {
            queueIds = fetchQueueIdsFromServer();
        }

        return queueIds;
    }

    /**
     * Returns null when the response is null, lacks a queueIdList array or has a malformed entry;
     * the supported types, resolution, country and Android version are sent along with the
     * credentials.
     */
    @Nullable
    private Map<CreativeType, String> fetchQueueIdsFromServer()
    {
        JSONObject response = integrationService.fetchQueueIds(getCredentials(),
                Tapdaq.tapdaq().config().getSupportedCreativeTypes(),
                Tapdaq.tapdaq().properties().resolution(),
                Tapdaq.tapdaq().properties().country(),
                Tapdaq.tapdaq().properties().androidVersion());

        Map<CreativeType, String> queueIds = null;

        if (ValidationLog.notNull(response, "Failed to fetch queue ids from server"))
        {
            try
            {
                JSONArray jsonArray = response.getJSONArray(QueueIdJSON.QUEUE_IDS);
                Log.i("TAPDAQ", "Fetched " + jsonArray.length() + " queueIds from the server");

                queueIds = convertFetchedJSONToMap(jsonArray);
            } catch (JSONException e)
            {
                Log.e("TAPDAQ", "Couldn't convert fetched queue ids to JSON!", e);
            }
        }

        return queueIds;
    }

    /**
     * Removing through the key set iterator deletes the entry from storedQueues itself and avoids
     * the ConcurrentModificationException that removing during a for-each loop would raise.
     */
    private void removeRedundantQueuesFromStored(Map<CreativeType, AdQueue> storedQueues,
                                                 Map<CreativeType, String> fetchedQueueIds)
    {
        // Remove queues from stored that are no longer present in fetched queue ids
        Iterator<CreativeType> iterator = storedQueues.keySet().iterator();
        while (iterator.hasNext())
        {
            if (!fetchedQueueIds.containsKey(iterator.next()))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Existing queues are kept as they are; only creative types missing from storedQueues get a
     * new AdQueue, which has no queue id yet.
     */
    private void addNewQueuesToStored(Map<CreativeType, AdQueue> storedQueues,
                                      Map<CreativeType, String> fetchedQueueIds)
    {
        // Add queues to stored from fetched queue ids
        for (CreativeType creativeType : fetchedQueueIds.keySet())
        {
            if (!storedQueues.containsKey(creativeType))
            {
                storedQueues.put(creativeType, new AdQueue(creativeType));
            }
        }
    }

    /**
     * For example, a stored id q1 and a fetched id q2 set q2 and call update(); a new queue with a
     * null id takes the fetched id and updates; an equal id leaves the queue alone.
     */
    private void updateQueueIdsAndQueues(Map<CreativeType, AdQueue> storedQueues,
                                         Map<CreativeType, String> fetchedQueueIds)
    {
        for (CreativeType creativeType : fetchedQueueIds.keySet())
        {
            AdQueue storedAdQueue = storedQueues.get(creativeType);
            String fetchedQueueId = fetchedQueueIds.get(creativeType);
            String storedQueueId = storedAdQueue.getQueueId();

            if (storedQueueId == null || !storedQueueId.equals(fetchedQueueId))
            {
                storedAdQueue.setQueueId(fetchedQueueId);
                storedAdQueue.update();
            }
        }
    }

    /**
     * Serialises each queue that has an id as type, pair delimiter, id, with the list delimiter
     * between entries, so queues A with id a and B with id b give A, pair delimiter, a, list
     * delimiter, B, pair delimiter, b. Queues without an id are skipped, and if none has one an
     * empty string is stored.
     */
    private void writeQueueIdsToSharedPreferences(Map<CreativeType, AdQueue> storedQueues,
                                                  Context context)
    {
        SharedPreferences preferences = getSharedPreferences(context);
        StringBuilder builder = new StringBuilder();
        AdQueue adQueue;
        String queueId;

        for (CreativeType creativeType : storedQueues.keySet())
        {
            adQueue = storedQueues.get(creativeType);
            queueId = adQueue.getQueueId();

            if (queueId != null)
            {
                builder.append(creativeType);
                builder.append(QUEUE_ID_CREATIVE_TYPE_QUEUE_ID_DELIMITER);
                builder.append(queueId);
                builder.append(QUEUE_IDS_DELIMITER);
            }
        }

        // deleteCharAt drops one character at the last list delimiter, which removes the trailing
        // delimiter as long as that delimiter is a single character.
        if (builder.length() != 0)
        {
            builder.deleteCharAt(builder.lastIndexOf(QUEUE_IDS_DELIMITER));
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(QUEUE_IDS, builder.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without reporting errors.
        editor.apply();
    }

    private SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key or non-object entry throws and discards the whole map; for duplicate creative
     * types the first queue id wins, so entries T:a then T:b map T to a.
     */
    private Map<CreativeType, String> convertFetchedJSONToMap(JSONArray queueIds) throws JSONException
    {
        Map<CreativeType, String> map = new HashMap<>();

        for (int i = 0; i < queueIds.length(); i++)
        {
            JSONObject queueIdJSONObject = queueIds.getJSONObject(i);

            CreativeType creativeType
                    = CreativeType.toEnum(queueIdJSONObject.getString(QueueIdJSON.CREATIVE_TYPE));

            String queueId = queueIdJSONObject.getString(QueueIdJSON.QUEUE_ID);

            if (!map.containsKey(creativeType))
            {
                map.put(creativeType, queueId);
            }
        }

        return map;
    }

    /**
     * A response without an adverts key gives an empty list, but one malformed advert makes the
     * result null rather than a partial list.
     */
    private List<Ad> convertToAds(JSONObject json, String queueId)
    {
        List<Ad> ads = new ArrayList<>();

        try
        {
            if (!json.has(QueueJSON.ADS))
            {
                Log.i("TAPDAQ", "No ads found for queueId=" + queueId);
            } else
            {
                JSONArray jsonAds = json.getJSONArray(QueueJSON.ADS);
                JSONObject jsonAd;

                for (int i = 0; i < jsonAds.length(); i++)
                {
                    jsonAd = jsonAds.getJSONObject(i);

                    // Only the presence of a metadata object decides the ad type; its contents are
                    // checked later, in convertToNativeAd.
                    if (jsonAd.has(QueueJSON.METADATA))
                    {
                        ads.add(convertToNativeAd(jsonAd));
                    } else
                    {
                        ads.add(convertToInterstitialAd(jsonAd));
                    }
                }
            }
        } catch (JSONException e)
        {
            Log.e("TAPDAQ", "Could not convert json queues to ads! queueId=" + queueId, e);
            ads = null;
        }

        return ads;
    }

    /**
     * appId, targetingId, storeId, creativeId and imageUrl are required and throw if absent; a
     * missing or empty customUrl becomes null, a missing blocking flag becomes false, and missing
     * frequency cap values stay null.
     */
    private InterstitialAd convertToInterstitialAd(JSONObject jsonAd) throws JSONException
    {
        InterstitialAd ad = new InterstitialAd(
                jsonAd.getString(QueueJSON.APPLICATION_ID),
                jsonAd.has(QueueJSON.SUBSCRIPTION_ID) ? jsonAd.getString(QueueJSON.SUBSCRIPTION_ID) : null,
                jsonAd.getString(QueueJSON.TARGETING_ID),
                jsonAd.getString(QueueJSON.STORE_ID),
                jsonAd.has(QueueJSON.CUSTOM_URL) && !jsonAd.getString(QueueJSON.CUSTOM_URL).isEmpty() ? jsonAd.getString(QueueJSON.CUSTOM_URL) : null,
                jsonAd.has(QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED) && jsonAd.getBoolean(QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED),
                jsonAd.has(QueueJSON.FREQUENCY_CAP) ? jsonAd.getInt(QueueJSON.FREQUENCY_CAP) : null,
                jsonAd.has(QueueJSON.FREQUENCY_CAP_DURATION_IN_DAYS) ? jsonAd.getInt(QueueJSON.FREQUENCY_CAP_DURATION_IN_DAYS) : null);

        Creative creative = new Creative(jsonAd.getString(QueueJSON.CREATIVE_ID),
                jsonAd.getString(QueueJSON.IMAGE_URL));
        ad.setCreative(creative);

        return ad;
    }

    /**
     * Uses the same rules as the interstitial fields; inside metadata only iconUrl is required,
     * and each other absent metadata key is passed as null.
     */
    private NativeAd convertToNativeAd(JSONObject jsonAd) throws JSONException
    {
        JSONObject jsonMetaData = jsonAd.getJSONObject(QueueJSON.METADATA);

        NativeAd ad = new NativeAd(
                jsonAd.getString(QueueJSON.APPLICATION_ID),
                jsonAd.has(QueueJSON.SUBSCRIPTION_ID) ? jsonAd.getString(QueueJSON.SUBSCRIPTION_ID) : null,
                jsonAd.getString(QueueJSON.TARGETING_ID),
                jsonAd.getString(QueueJSON.STORE_ID),
                jsonAd.has(QueueJSON.CUSTOM_URL) && !jsonAd.getString(QueueJSON.CUSTOM_URL).isEmpty() ? jsonAd.getString(QueueJSON.CUSTOM_URL) : null,
                jsonAd.has(QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED) && jsonAd.getBoolean(QueueJSON.IS_BLOCKING_IF_ALREADY_INSTALLED),
                jsonAd.has(QueueJSON.FREQUENCY_CAP) ? jsonAd.getInt(QueueJSON.FREQUENCY_CAP) : null,
                jsonAd.has(QueueJSON.FREQUENCY_CAP_DURATION_IN_DAYS) ? jsonAd.getInt(QueueJSON.FREQUENCY_CAP_DURATION_IN_DAYS) : null,
                jsonMetaData.getString(QueueJSON.META_ICON_URL),
                jsonMetaData.has(QueueJSON.META_APPLICATION_NAME) ? jsonMetaData.getString(QueueJSON.META_APPLICATION_NAME) : null,
                jsonMetaData.has(QueueJSON.META_DESCRIPTION) ? jsonMetaData.getString(QueueJSON.META_DESCRIPTION) : null,
                jsonMetaData.has(QueueJSON.META_AGE_RATING) ? jsonMetaData.getString(QueueJSON.META_AGE_RATING) : null,
                jsonMetaData.has(QueueJSON.META_APPLICATION_SIZE) ? jsonMetaData.getString(QueueJSON.META_APPLICATION_SIZE) : null,
                jsonMetaData.has(QueueJSON.META_AVERAGE_REVIEW_SCORE) ? jsonMetaData.getString(QueueJSON.META_AVERAGE_REVIEW_SCORE) : null,
                jsonMetaData.has(QueueJSON.META_NUMBER_OF_REVIEWS) ? jsonMetaData.getString(QueueJSON.META_NUMBER_OF_REVIEWS) : null,
                jsonMetaData.has(QueueJSON.META_CATEGORY) ? jsonMetaData.getString(QueueJSON.META_CATEGORY) : null,
                jsonMetaData.has(QueueJSON.META_APPLICATION_VERSION) ? jsonMetaData.getString(QueueJSON.META_APPLICATION_VERSION) : null,
                jsonMetaData.has(QueueJSON.META_PRICE) ? jsonMetaData.getString(QueueJSON.META_PRICE) : null,
                jsonMetaData.has(QueueJSON.META_CURRENCY) ? jsonMetaData.getString(QueueJSON.META_CURRENCY) : null,
                jsonMetaData.has(QueueJSON.META_DEVELOPER_NAME) ? jsonMetaData.getString(QueueJSON.META_DEVELOPER_NAME) : null,
                jsonMetaData.has(QueueJSON.META_BUTTON_TEXT) ? jsonMetaData.getString(QueueJSON.META_BUTTON_TEXT) : null);

        Creative creative = new Creative(jsonAd.getString(QueueJSON.CREATIVE_ID),
                jsonAd.getString(QueueJSON.IMAGE_URL));
        ad.setCreative(creative);

        return ad;
    }

    /**
     * A null queueId returns null without a network call, and fetchAds reports that as a failed
     * fetch.
     */
    @Nullable
    private JSONObject validateQueueIdAndFetch(String queueId)
    {
        return queueId != null ? integrationService.fetchAdQueue(getCredentials(), queueId) : null;
    }

    /**
     * Joins the application id and client key with a colon; a null part would appear as the text
     * null.
     */
    private String getCredentials()
    {
        return Tapdaq.tapdaq().properties().getApplicationId() + ":" + Tapdaq.tapdaq().properties().getClientKey();
    }

    private TapdaqRepository tapdaqRepository(Context context) {
        if(tapdaqRepository == null) {
            tapdaqRepository = new TapdaqRepositoryImpl(context);
        }

        return tapdaqRepository;
    }
}
