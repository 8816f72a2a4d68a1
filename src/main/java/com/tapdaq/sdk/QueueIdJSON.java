/*
 * Holds the JSON key names for the queue-id response, whose queueIdList entries each carry a
 * queueId and a creativeType, plus four interstitial creative type strings.
 */
package com.tapdaq.sdk;

class QueueIdJSON
{
  static final String QUEUE_ID = "queueId";
  static final String CREATIVE_TYPE = "creativeType";
  static final String QUEUE_IDS = "queueIdList";

    static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM = "INTERSTITIAL_PORTRAIT_SLIM";
    static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT = "INTERSTITIAL_PORTRAIT_FAT";

    static final String CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT = "INTERSTITIAL_LANDSCAPE_FAT";
    static final String CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_SLIM = "INTERSTITIAL_LANDSCAPE_SLIM";
}
