package com.tapdaq.sdk;

import android.content.pm.PackageManager;

/**
 * The rules that keep an advert from being cached or shown.
 */
class AdFilter {

    boolean accepts(Ad ad) {
        // && stops at the first rule that rejects, so the package lookup runs only when both
        // earlier checks pass.
        return !idfaRestricted(ad) && !hasReachedFrequencyCap(ad) && !isBlockedByInstalledApp(ad);
    }

    boolean idfaRestricted(Ad ad) {
        return Tapdaq.tapdaq().config().isBlockingIDFAs() && Tapdaq.tapdaq().adSettings().targetingIdIsExcluded(ad);
    }

    boolean hasReachedFrequencyCap(Ad ad) {
        return Tapdaq.tapdaq().adSettings().hasReachedFrequencyCap(ad);
    }

    /**
     * True once the creative was shown as often as the game's withFrequencyCapping cap allows in
     * the current period.
     */
    boolean hasReachedDefaultFrequencyPreference(Ad ad) {
        // A cap of zero or below means no preference, and the counter is not consulted.
        int cap = Tapdaq.tapdaq().config().getFrequencyCap();
        return cap > 0 && Tapdaq.tapdaq().impressionsInCurrentPeriod(ad.getCreative().getCreativeId()) >= cap;
    }

    private boolean isBlockedByInstalledApp(Ad ad) {
        if (!ad.isBlockingIfAlreadyInstalled()) {
            return false;
        }
        try {
            // NameNotFoundException means the app is not installed, so it is the "not blocked"
            // answer.
            Tapdaq.tapdaq().context().getPackageManager().getPackageInfo(ad.getStoreId(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
