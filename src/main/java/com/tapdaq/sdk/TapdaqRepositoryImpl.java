/*
 * Stores and restores SDK state in one private SharedPreferences file, using the key names and
 * one-character delimiters from TapdaqSharedPreferencesKeys. Config and properties are written
 * field by field with apply(). They are read back only when the HAS_BEEN_INITIALIZED flag is true,
 * and either persist method sets that flag. Lists and records are flattened into delimited
 * strings: creative types and blocked targeting ids are joined by delimiters, each display tracker
 * becomes a four-field string under a prefixed key, and queue ids are stored as type:id pairs.
 * Each reader splits on the same delimiter its writer used, so changing one side alone breaks the
 * round trip.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.tapdaq.sdk.TapdaqSharedPreferencesKeys.*;

/**
 * This class persists and fetches all relevant data to disk.
 */
class TapdaqRepositoryImpl implements TapdaqRepository {

    /**
     * Opened once in the constructor; every read and write below goes through this one file.
     */
    private SharedPreferences sharedPreferences;

    TapdaqRepositoryImpl(Context context) {
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Boolean hasInitializationDataBeenPersistedPreviously() {
        Boolean hasBeenPersisted;
        // Checks for the three identity keys, which in this class only persistProperties writes;
        // unlike fetchConfig and fetchProperties, it ignores the HAS_BEEN_INITIALIZED flag.
        if (!sharedPreferences.contains(APPLICATION_ID)
                || !sharedPreferences.contains(CLIENT_KEY)
                || !sharedPreferences.contains(IDFA)) {
            Log.e("TAPDAQ", "Tapdaq has not previously been initialized on this device.");
            hasBeenPersisted = false;
        } else {
            Log.i("TAPDAQ", "Tapdaq has previously been initialized on this device.");
            hasBeenPersisted = true;
        }

        return hasBeenPersisted;
    }

    @Override
    public Map<CreativeType, AdQueue> fetchEmptyQueuesWithQueueIds() {
        // Returns null, not an empty map, when no queue ids are stored or the stored string is
        // empty.
        Map<CreativeType, AdQueue> map = null;
        String queueIds = sharedPreferences.getString(QUEUE_IDS, null);
        if (queueIds != null && !queueIds.isEmpty()) {
            // The stored form is 'type:id;type:id'; each piece is split again in
            // transformQueueIdsToMapOfAdQueues.
            String[] queueIdArray = queueIds.split(QUEUE_IDS_DELIMITER);
            map = transformQueueIdsToMapOfAdQueues(queueIdArray);
        }
        return map;
    }

    @Override
    public void persistConfiguration(TapdaqConfig config) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Either persist method sets this flag, so it can be true when only one of them has run.
        editor.putBoolean    (HAS_BEEN_INITIALIZED         , true                                              );
        editor.putInt        (FREQUENCY_CAP                , config.getFrequencyCap()                          );
        editor.putInt        (FREQUENCY_CAP_DURATION_IN_DAYS, config.getFrequencyCapDurationInDays()           );
        editor.putInt        (MAX_NUMBER_OF_CACHED_ADVERTS , config.getMaxNumberOfCachedAdverts()             );
        editor.putBoolean    (IS_BLOCKING_IDFAS            , config.isBlockingIDFAs()                          );
        editor.putBoolean    (TEST_MODE_ENABLED            , config.testAdvertsEnabled()                       );
        editor.putString     (SUPPORTED_CREATIVE_TYPES     , getStringForSharedPreferences(config.getSupportedCreativeTypes()));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new values.
        editor.apply();
    }

    @Override
    public void persistProperties(TapdaqProperties properties) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean    (HAS_BEEN_INITIALIZED         , true                                             );
        editor.putString     (APPLICATION_ID               , properties.getApplicationId()                    );
        editor.putString     (CLIENT_KEY                   , properties.getClientKey()                        );
        editor.putString     (IDFA                         , properties.getIdfa()                             );
        editor.putString     (RESOLUTION                   , properties.resolution()                      );
        editor.putString     (COUNTRY                      , properties.country()                         );
        editor.putString     (LOCALE                       , properties.locale()                              );
        editor.putString     (ANDROID_VERSION              , properties.androidVersion()                  );
        // The expiration Date is kept as epoch milliseconds, and fetchProperties rebuilds it with
        // new Date(long); getFrequencyCapExpiration must return a non-null Date because getTime is
        // called on it.
        editor.putLong       (FREQUENCY_CAP_EXPIRATION_TIME, properties.getFrequencyCapExpiration().getTime());
        editor.putBoolean    (IS_SLIM                      , properties.isSlim()                              );
        editor.putInt        (ASPECT_RATIO_HEIGHT          , properties.getAspectRatioHeight()                );
        editor.putInt        (ASPECT_RATIO_WIDTH           , properties.getAspectRatioWidth()                 );
        editor.apply();
    }

    @Override
    public void persistUpdatedAdSettings(AdSettings adSettings) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Blocked ids are rewritten only when AdSettings reports a change, and the whole list
        // replaces the previous string; AdSettings is marked persisted before apply() runs.
        if (adSettings.excludedTargetingIdsHaveBeenUpdatedSinceLastPersist()) {
            editor.putString(BLOCKED_TARGETING_IDS, transformBlockedTargetingIdsForPersisting(adSettings.getExcludedTargetingIds()));
            adSettings.excludedTargetingIdsHaveBeenPersisted(true);
        }

        List<String> updatedIds = adSettings.extractIdsForUpdate();
        for (String id : updatedIds) {
            DisplayTracker displayTracker = adSettings.getDisplayTracker(id);
            // Each tracker gets its own key, made of the prefix followed by the id, so id '42' is
            // stored under 'subscriptionFrequencyCapData42'; fetchFrequencyCapTracker finds these
            // keys by that prefix.
            editor.putString(SUBSCRIPTION_FREQUENCY_CAP_DATA + id, convertToString(displayTracker));
        }

        editor
                .apply();
    }

    @Override
    public TapdaqConfig fetchConfig() {
        TapdaqConfig config = null;
        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean(HAS_BEEN_INITIALIZED, false);
        if (hasPreviouslyBeenInitializedCorrectly) {
            // Missing int and boolean keys fall back to 0 and false. The creative-type string is
            // read with a null default and transformCreativeTypes calls split on it, so the string
            // must be present whenever the flag is set; persistConfiguration always writes it.
            String supportedCreativeTypes = sharedPreferences.getString(SUPPORTED_CREATIVE_TYPES, null);
            Integer maxNumberOfCachedAdverts = sharedPreferences.getInt(MAX_NUMBER_OF_CACHED_ADVERTS, 0);
            Boolean isBlockingIDFAs = sharedPreferences.getBoolean(IS_BLOCKING_IDFAS, false);
            Integer frequencyCap = sharedPreferences.getInt(FREQUENCY_CAP, 0);
            Integer frequencyCapDurationInDays = sharedPreferences.getInt(FREQUENCY_CAP_DURATION_IN_DAYS, 0);
            Boolean testAdvertsEnabled = sharedPreferences.getBoolean(TEST_MODE_ENABLED, false);

            config = new TapdaqConfig()
                    .withCreativeTypesSupport    (transformCreativeTypes(supportedCreativeTypes))
                    .withMaxNumberOfCachedAdverts(maxNumberOfCachedAdverts)
                    .withIDFABlocking            (isBlockingIDFAs)
                    .withFrequencyCapping        (frequencyCap, frequencyCapDurationInDays)
                    .withTestAdvertsEnabled(testAdvertsEnabled);
        }
        return config;
    }

    @Override
    public TapdaqProperties fetchProperties() {
        TapdaqProperties properties;
        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean(HAS_BEEN_INITIALIZED, false);
        // Returns null until a persist method has set the flag; after that, keys never written
        // come back as null strings, 0 and an isSlim default of true.
        if (!hasPreviouslyBeenInitializedCorrectly) {
            properties = null;
        } else {
            String applicationId          = sharedPreferences.getString(APPLICATION_ID, null);
            String clientKey              = sharedPreferences.getString(CLIENT_KEY    , null);
            String idfa                   = sharedPreferences.getString(IDFA          , null);
            String resolution             = sharedPreferences.getString(RESOLUTION, null);
            String country                = sharedPreferences.getString(COUNTRY, null);
            String locale                 = sharedPreferences.getString(LOCALE        , null);
            String androidVersion         = sharedPreferences.getString(ANDROID_VERSION, null);
            Integer aspectRatioHeight     = sharedPreferences.getInt(ASPECT_RATIO_HEIGHT , 0);
            Integer aspectRatioWidth      = sharedPreferences.getInt(ASPECT_RATIO_WIDTH  , 0);
            // A missing expiration reads as 0, which new Date(0) turns into the epoch instant.
            Long frequencyCapExpiration   = sharedPreferences.getLong(FREQUENCY_CAP_EXPIRATION_TIME, 0);
            Boolean isSlim                = sharedPreferences.getBoolean(IS_SLIM, true);

            properties = new TapdaqProperties(
                    applicationId,
                    clientKey,
                    idfa,
                    resolution,
                    country,
                    locale,
                    androidVersion,
                    new Date(frequencyCapExpiration),
                    aspectRatioHeight,
                    aspectRatioWidth,
                    false,
                    isSlim);
        }
        return properties;
    }

    @Override
    public AdSettings fetchAdSettings() {
        List<String> blockedTargetingIds = fetchBlockedTargetingIds();
        Map<String, DisplayTracker> frequencyCapTracker = fetchFrequencyCapTracker();

        // Loading the trackers also deletes expired ones from storage, so this read has a write
        // side effect.
        return new AdSettings(blockedTargetingIds, frequencyCapTracker);
    }

    private Map<String, DisplayTracker> fetchFrequencyCapTracker() {
        Map<String, DisplayTracker> frequencyCapTracker = new ConcurrentHashMap<>();
        // Keys come from the getAll() snapshot, and deletions are committed by apply() only after
        // the loop.
        Set<String> allKeys = sharedPreferences.getAll().keySet();
        Date now = new Date();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key : allKeys) {
            if (key.startsWith(SUBSCRIPTION_FREQUENCY_CAP_DATA)) {
                // ([subscription cap];[duration in days];[displayed times];[expiration date])
                String data = sharedPreferences.getString(key, null);
                // The fields are [0] cap, [1] duration in days, [2] display count and [3]
                // expiration in epoch milliseconds, matching convertToString; a string with fewer
                // than four fields makes the indexing below throw.
                String[] frequencyCapData = data.split(CAP_DURATION_COUNT_EXPIRATION_DELIMITER);

                Date expirationOfCapping = new Date(Long.valueOf(frequencyCapData[3]));
                // An entry whose expiration is before now is removed instead of loaded, for
                // example expiration T with now at T+1; an expiration equal to now is still
                // loaded, because after() is strict.
                boolean hasExpired = now.after(expirationOfCapping);
                if (hasExpired) {
                    editor.remove(key);
                } else {
                    // Stripping the prefix leaves the id, so key 'subscriptionFrequencyCapData42'
                    // maps to id '42'.
                    String id = key.replace(SUBSCRIPTION_FREQUENCY_CAP_DATA, "");
                    frequencyCapTracker.put(id, new DisplayTracker(
                            Integer.valueOf(frequencyCapData[0]),
                            Integer.valueOf(frequencyCapData[1]),
                            Integer.valueOf(frequencyCapData[2]),
                            expirationOfCapping
                    ));
                }
            }
        }
        editor.apply();

        return frequencyCapTracker;
    }

    private List<String> fetchBlockedTargetingIds() {
        String blockedTargetingIds = sharedPreferences.getString(BLOCKED_TARGETING_IDS, null);
        ArrayList<String> list;
        if (blockedTargetingIds != null && !blockedTargetingIds.isEmpty()) {
            String[] blockedTargetingIdArray = blockedTargetingIds.split(BLOCKED_TARGETING_ID_DELIMITER);
            // Copied into an ArrayList so the result can grow, unlike the fixed-size list from
            // Arrays.asList; with nothing stored, an empty list is returned, never null.
            list = new ArrayList<>(Arrays.asList(blockedTargetingIdArray));
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    private String getStringForSharedPreferences(List<?> enums) {
        // Joins each value's toString with ';' and then removes the last delimiter, so [A, B]
        // gives 'A;B;' and then 'A;B'. deleteCharAt removes one character, which works because the
        // delimiter is one character long; an empty list gives ''.
        StringBuilder stringBuilder = new StringBuilder();
        for (Object enumValue : enums) {
            stringBuilder.append(enumValue);
            stringBuilder.append(SUPPORTED_ENUM_DELIMITER);
        }

        if (stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(SUPPORTED_ENUM_DELIMITER));
        }
        return stringBuilder.toString();
    }

    private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
        // Reverses getStringForSharedPreferences: each piece goes through CreativeType.toEnum, so
        // toEnum must accept the text that toString produced when saving.
        String[] creativeTypesAsStrings = supportedCreativeTypes.split(SUPPORTED_ENUM_DELIMITER);
        CreativeType[] creativeTypes = new CreativeType[creativeTypesAsStrings.length];
        for (int i = 0; i < creativeTypesAsStrings.length; i++) {
            creativeTypes[i] = CreativeType.toEnum(creativeTypesAsStrings[i]);
        }
        return creativeTypes;
    }

    private Map<CreativeType, AdQueue> transformQueueIdsToMapOfAdQueues(String[] sharedPrefQueueIds) {
        Map<CreativeType, AdQueue> queueIdMap = new HashMap<>();
        for (String queueIdEntry : sharedPrefQueueIds) {
            // Each entry needs the ':' delimiter, or reading index 1 below throws. A type seen
            // twice keeps one AdQueue, and the last entry sets its queue id.
            String[] creativeTypeQueueId = queueIdEntry.split(QUEUE_ID_CREATIVE_TYPE_QUEUE_ID_DELIMITER);
            CreativeType creativeType = CreativeType.toEnum(creativeTypeQueueId[0]);
            String queueId = creativeTypeQueueId[1];

            if (!queueIdMap.containsKey(creativeType)) {
                queueIdMap.put(creativeType, new AdQueue(creativeType));
            }

            Log.i("TAPDAQ", "Stored queue id for " + creativeType + " : " + queueId);
            queueIdMap.get(creativeType).setQueueId(queueId);
        }
        return queueIdMap;
    }

    /**
     * Joins the targeting IDs with a delimiter for persisting them in the SharedPreferences.
     */
    private String transformBlockedTargetingIdsForPersisting(List<String> excludedTargetingIds) {
        // Removing the trailing one-character delimiter turns ['a', 'b'] into 'a;b'; an empty list
        // yields '', which fetchBlockedTargetingIds reads back as an empty list.
        StringBuilder stringBuilder = new StringBuilder();
        for (String blockedTargetingId : excludedTargetingIds) {
            stringBuilder.append(blockedTargetingId);
            stringBuilder.append(BLOCKED_TARGETING_ID_DELIMITER);
        }

        if (stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(BLOCKED_TARGETING_ID_DELIMITER));
        }
        return stringBuilder.toString();
    }

    private String convertToString(DisplayTracker displayTracker) {
        // The field order must match the indexes read in fetchFrequencyCapTracker: cap 5, duration
        // 1, count 2 and expiration T give '5;1;2;T', with T in epoch milliseconds.
        return displayTracker.getDisplayCap() + CAP_DURATION_COUNT_EXPIRATION_DELIMITER +
                displayTracker.getDurationInDays() + CAP_DURATION_COUNT_EXPIRATION_DELIMITER +
                displayTracker.getDisplayCount() + CAP_DURATION_COUNT_EXPIRATION_DELIMITER +
                displayTracker.getExpirationOfCapping().getTime();
    }

}
