/*
 * Single operation that caches an ad and returns a boolean result.
 */
package com.tapdaq.sdk;

interface CacheIntegrationService {
    boolean cache(Ad ad);
}
