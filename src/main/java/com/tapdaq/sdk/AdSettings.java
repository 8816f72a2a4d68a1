/*
 * Keeps the excluded targeting ids and a map from subscription frequency cap id to DisplayTracker,
 * and uses them to say whether an ad is excluded or capped. It also counts each display.
 * trackNewDisplay creates a tracker the first time a cap id is shown and queues that id;
 * extractIdsForUpdate hands the queued ids out once and then empties the queue.
 * updateExcludedTargetingIds replaces the list only when its content changes, and sets a flag that
 * stays up until excludedTargetingIdsHaveBeenPersisted is called with false. The list and map
 * given to the constructor are changed in place.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AdSettings { // holds the blocked targeting ids and the data for frequency capped ads
    private final List<String> excludedTargetingIds;
    private final Map<String, DisplayTracker> frequencyCapTracker;
    /**
     * One entry is added per tracked display since the last extractIdsForUpdate, so an id shown
     * twice appears twice.
     */
    private final List<String> updatedDisplayTrackers;

    private boolean excludedTargetingIdsHaveBeenUpdatedSinceLastPersist;

    public AdSettings(List<String> excludedTargetingIds, Map<String, DisplayTracker> frequencyCapTracker) {
        this.excludedTargetingIds = excludedTargetingIds;
        this.frequencyCapTracker = frequencyCapTracker;
        updatedDisplayTrackers = new ArrayList<>();
        excludedTargetingIdsHaveBeenUpdatedSinceLastPersist = false;
    }

    public void updateExcludedTargetingIds(List<String> newlyExcludedTargetingIds) {
        // Refills the same list object instead of replacing it, so the constructor's caller sees
        // the new ids as well.
        if(hasDifferentContent(newlyExcludedTargetingIds)) {
            excludedTargetingIds.clear();
            excludedTargetingIds.addAll(newlyExcludedTargetingIds);
            excludedTargetingIdsHaveBeenUpdatedSinceLastPersist = true;
        }
    }

    public boolean targetingIdIsExcluded(Ad ad) {
        return excludedTargetingIds.contains(ad.getTargetingId());
    }

    public boolean hasReachedFrequencyCap(Ad ad) {
        // An ad that does not track displays, or whose cap id has no tracker yet, is never
        // reported as capped.
        return ad.isTrackingDisplays() &&
                frequencyCapTracker.containsKey(ad.getSubscriptionFrequencyCapId()) &&
                !frequencyCapTracker.get(ad.getSubscriptionFrequencyCapId()).isAllowedToDisplay();
    }

    public void trackNewDisplay(Ad ad) {
        if(ad.isTrackingDisplays()) {
            String subscriptionFrequencyCapId = ad.getSubscriptionFrequencyCapId();
            DisplayTracker displayTracker;

            if(! frequencyCapTracker.containsKey(subscriptionFrequencyCapId)) {
                displayTracker = new DisplayTracker(ad.getFrequencyCap(), ad.getFrequencyCapDurationInDays());
                frequencyCapTracker.put(subscriptionFrequencyCapId, displayTracker);
            } else {
                displayTracker = frequencyCapTracker.get(subscriptionFrequencyCapId);
            }

            displayTracker.addDisplayAndUpdate(ad);
            updatedDisplayTrackers.add(subscriptionFrequencyCapId);
        }
    }

    public List<String> getExcludedTargetingIds() {
        return excludedTargetingIds;
    }

    public List<String> extractIdsForUpdate() {
        List<String> extractedIdsForUpdate = new ArrayList<>(updatedDisplayTrackers);
        updatedDisplayTrackers.clear();
        return extractedIdsForUpdate;
    }

    @Nullable
    public DisplayTracker getDisplayTracker(String id) {
        return frequencyCapTracker.containsKey(id) ?
                frequencyCapTracker.get(id) :
                null;
    }

    public boolean excludedTargetingIdsHaveBeenUpdatedSinceLastPersist() {
        return excludedTargetingIdsHaveBeenUpdatedSinceLastPersist;
    }

    private boolean hasDifferentContent(List<String> newlyExcludedTargetingIds) {
        // Order is ignored: current [a, b] and new [b, a] have the same size and containsAll
        // holds, so nothing is replaced.
        return excludedTargetingIds.size() != newlyExcludedTargetingIds.size() ||
                !excludedTargetingIds.containsAll(newlyExcludedTargetingIds);
    }

    /**
     * The argument is stored directly as the updated flag, so passing false is what marks the ids
     * as saved.
     */
    public void excludedTargetingIdsHaveBeenPersisted(boolean excludedTargetingIdsHaveBeenPersisted) {
        this.excludedTargetingIdsHaveBeenUpdatedSinceLastPersist = excludedTargetingIdsHaveBeenPersisted;
    }
}
