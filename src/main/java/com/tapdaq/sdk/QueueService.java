/*
 * Declares the queue operations: block-list refresh, fetching one queue's ads, and queue-id sync.
 */
package com.tapdaq.sdk;

import android.content.Context;

import java.util.List;

interface QueueService
{
  void updateBlockedTargetingIds(Context context);

  List<Ad> fetchAds(String queueId);

  void updateQueueIdsAndCorrespondingQueues(Context context);
}
