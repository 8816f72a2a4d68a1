/*
 * Declares the persistence operations for SDK state: an initialization check, saving and loading
 * config, properties and ad settings, and loading stored queue ids as empty ad queues.
 */
package com.tapdaq.sdk;

import java.util.Map;

/**
 * Interface which specifies methods to interact with the Repository.
 */
interface TapdaqRepository {

    Boolean hasInitializationDataBeenPersistedPreviously();

    Map<CreativeType, AdQueue> fetchEmptyQueuesWithQueueIds();

    TapdaqConfig fetchConfig();

    void persistConfiguration(TapdaqConfig config);

    void persistProperties(TapdaqProperties properties);

    void persistUpdatedAdSettings(AdSettings adSettings);

    TapdaqProperties fetchProperties();

    AdSettings fetchAdSettings();

}
