/*
 * Keeps the adverts of one creative type and decides which are image-cached and which is shown
 * next. update loads ads from the queue service into a candidate list and starts a background
 * CacheRunnable. That pass picks candidates through getAdForCaching, starts one
 * CacheSingleAdRunnable per ad, counts them in currentNumberOfCachesOngoing and polls until the
 * count is zero. Successful caches go to adsWithFreshlyCachedImage and fire the available-ads
 * callbacks, while failures wait in failedToCache for the next pass. fetchAdForDisplay serves
 * fresh ads before already displayed ones, reattaches their cached bitmaps and triggers another
 * pass, so the queues are shared between the caller's thread and the caching threads.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AdQueue {
	private final TapdaqHelper helper = new TapdaqHelper();
	private final AdFilter adFilter = new AdFilter();
	private final QueueService queueService = new QueueServiceImpl();
	private final CacheIntegrationService cacheIntegrationService = new CacheIntegrationServiceImpl();
	final CreativeType creativeType;	
	/**
	 * Set while a CacheRunnable pass runs, so at most one pass caches at a time.
	 */
	private final AtomicBoolean cacheIsCurrentlyOngoing = new AtomicBoolean();
	/**
	 * Set by a CacheRunnable that found a pass already running; the running pass then makes one
	 * more pass.
	 */
	private boolean repeatCache;
	private String queueId;
	/**
	 * Count of CacheSingleAdRunnable tasks started but not finished; cache raises it before
	 * starting a task and the task lowers it as its last step.
	 */
	private final AtomicInteger currentNumberOfCachesOngoing = new AtomicInteger();
	/**
	 * Candidate ads in the order received; an ad stays here after being handed out for caching,
	 * and cacheCursor cycles through the list.
	 */
	private final List<Ad> adsWithoutCachedImage = new ArrayList<>();
	/**
	 * Cached and not yet displayed; these are served first.
	 */
	private final Queue<Ad> adsWithFreshlyCachedImage = new ConcurrentLinkedQueue<>();
	/**
	 * Cached and shown at least once; a shown ad is appended at the tail, so the head is the one
	 * shown longest ago.
	 */
	private final Queue<Ad> adsWithAlreadyDisplayedCachedImage = new ConcurrentLinkedQueue<>();
	/**
	 * Ads at their default frequency preference, taken only when no other candidate is left.
	 */
	private final Queue<Ad> adsWithoutCachedImageBackup = new ConcurrentLinkedQueue<>();
	/**
	 * Ads past their frequency cap, returned to the candidates once they fall below it.
	 */
	private final Queue<Ad> frequencyCapBlockedAds = new ConcurrentLinkedQueue<>();
	/**
	 * Ads whose caching failed, retried first in the next pass.
	 */
	private final Queue<Ad> failedToCache = new ConcurrentLinkedQueue<>();
	/**
	 * Ads whose cached images were gone at display time, offered first for recaching.
	 */
	private final Queue<Ad> cacheWasPurged = new ConcurrentLinkedQueue<>();
	/**
	 * Position in adsWithoutCachedImage of the next ad to offer for caching.
	 */
	private int cacheCursor;

	AdQueue(CreativeType creativeType) {
		this.creativeType = creativeType;
		this.cacheCursor = 0;
	}

	void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	/**
	 * Takes a cached advert to display - freshly cached adverts first, otherwise one that was already displayed.
	 */
	@Nullable
	Ad fetchAdForDisplay() {
		Ad displayMe = null;

		if (!adsWithFreshlyCachedImage.isEmpty()) {
			displayMe = adsWithFreshlyCachedImage.remove();
			// An ad the filter rejects is dropped from both queues and the next one is tried
			// recursively.
			if (!adFilter.accepts(displayMe)) {
				return fetchAdForDisplay();
			}
		} else if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
			displayMe = adsWithAlreadyDisplayedCachedImage.remove();
			if (!adFilter.accepts(displayMe)) {
				return fetchAdForDisplay();
			}
		}

		// Every call, each recursive one included, starts a background caching pass so used slots
		// get refilled.
		helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);

		if (displayMe != null) {
			// If the bitmaps are gone, the ad is reinserted as a candidate and marked purged so it
			// is recached first, and another ad is tried.
			if (!couldAttachImagesFromCache(displayMe)) {
				cacheWasPurged.add(displayMe);
				return fetchAdForDisplay();
			} else {
				// A shown ad goes back to the tail of the displayed queue, so calls without fresh
				// ads rotate through the displayed ones.
				adsWithAlreadyDisplayedCachedImage.add(displayMe);
			}
		}

		return displayMe;
	}

	/**
	 * Loads the creative bitmap, and for native ads the icon too, from the image cache; on a miss
	 * it inserts the ad into the candidates at cacheCursor so it is offered next, and returns
	 * false. When the creative loads but the icon does not, the creative image is already set on
	 * the ad.
	 */
	private boolean couldAttachImagesFromCache(Ad displayMe) {
		boolean couldAttachImagesFromCache = false;
		Bitmap adImage = Tapdaq.tapdaq().fetchCachedImage(displayMe.getCreative().getImageUrl());
		if (adImage != null) {
			displayMe.getCreative().setImage(adImage);
			if(displayMe instanceof NativeAd) {
				NativeAd displayMeNative = (NativeAd) displayMe;
				Bitmap iconImage = Tapdaq.tapdaq().fetchCachedImage(displayMeNative.getIconUrl());
				if(iconImage == null) {
					Log.w("TAPDAQ", "Android has trashed cached icon image.");
					adsWithoutCachedImage.add(cacheCursor, displayMe);
					return couldAttachImagesFromCache;
				}
				displayMeNative.setIconImage(iconImage);
			}
			couldAttachImagesFromCache = true;
		} else {
			Log.w("TAPDAQ", "Android has trashed cached creative image.");
			adsWithoutCachedImage.add(cacheCursor, displayMe);
		}

		return couldAttachImagesFromCache;
	}

	String getQueueId() {
		return queueId;
	}

	/**
	 * Updates ads available for fetching and caches new assets.
	 */
	void update() {
		// Replacing the ad list discards all cached and pending state except the frequency-capped
		// and purged queues.
		List<Ad> ads = queueService.fetchAds(queueId);
		adsWithFreshlyCachedImage.clear();
		adsWithAlreadyDisplayedCachedImage.clear();
		adsWithoutCachedImageBackup.clear();
		failedToCache.clear();
		adsWithoutCachedImage.clear();
		// With no ads the no-ads callbacks fire and no caching pass starts.
		if (ads == null || ads.isEmpty()) {
			callCallbackForMissingAds();
		} else {
			adsWithoutCachedImage.addAll(ads);
			helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);
		}
	}

	/**
	 * Runs on a CacheRunnable thread and blocks it until every cache started here has finished.
	 */
	private void cacheToTheMax() {
		if(!failedToCache.isEmpty()) {
			cachePreviouslyFailed();
		}

		// Target = configured maximum minus fresh ads minus failed ones still pending or being
		// retried; with a maximum of 4, 1 fresh and 1 retried, 2 more ads are requested.
		int numberOfAdsNeededToCache = Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts() - adsWithFreshlyCachedImage.size() - failedToCache.size() - currentNumberOfCachesOngoing.get();
		List<Ad> correctlyOrderedAdsForCaching = new ArrayList<>();


		// A zero or negative target skips the loop.
		for (int i = 0; i < numberOfAdsNeededToCache; i++) {
			Ad adForCaching = getAdForCaching();
			if (adForCaching == null) {
				Log.i("TAPDAQ", "No more valid ads available to cache.");
				break;
			}

			correctlyOrderedAdsForCaching.add(adForCaching);
			cache(adForCaching);
		}

		waitUntilCachingIsDone();

		// These three steps put the ads cached in this pass at the tail of the fresh queue in the
		// order they were picked, not the order their threads finished; ads that failed drop out
		// in retainAll.
		correctlyOrderedAdsForCaching.retainAll(adsWithFreshlyCachedImage);
		adsWithFreshlyCachedImage.removeAll(correctlyOrderedAdsForCaching);
		adsWithFreshlyCachedImage.addAll(correctlyOrderedAdsForCaching);
	}

	private void waitUntilCachingIsDone() {
		int millisecondsToWait = 5;
		// The waits are 5, 7, 10, 15... ms, each step growing by half and truncated.
		while (currentNumberOfCachesOngoing.get() > 0) {
			waitForMilliseconds(millisecondsToWait);
			millisecondsToWait = (int)(millisecondsToWait + (millisecondsToWait * 0.5));
		}
	}

	/**
	 * An interrupt is only logged, and the caller's loop keeps waiting.
	 */
	private void waitForMilliseconds(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Log.e("TAPDAQ", "Timed out while waiting!", e);
		}
	}

	/**
	 * Each failed ad is restarted through cache, which counts it as ongoing, and then removed from
	 * the queue.
	 */
	private void cachePreviouslyFailed() {
		Iterator<Ad> iterator = failedToCache.iterator();
		while (iterator.hasNext()) {
			Ad ad = iterator.next();
			cache(ad);
			iterator.remove();
		}
	}

	/**
	 * The count rises before the thread starts, so waitUntilCachingIsDone cannot see zero while
	 * this ad is still pending.
	 */
	private void cache(Ad adForCaching) {
		CacheSingleAdRunnable runnable = new CacheSingleAdRunnable(adForCaching);
		currentNumberOfCachesOngoing.incrementAndGet();
		helper.threadStarter(runnable, Thread.MIN_PRIORITY);
	}

	/**
	 * The tail of the displayed queue is the most recently shown ad; it leaves the queue and its
	 * images are evicted from the cache.
	 */
	private void removeLastFromAlreadyDisplayed() {
		Object[] adsArray = adsWithAlreadyDisplayedCachedImage.toArray();
		if (adsArray.length > 0) {
			Ad ad = (Ad) adsArray[adsArray.length - 1];
			adsWithAlreadyDisplayedCachedImage.remove(ad);
			Tapdaq.tapdaq().removeFromCache(ad);
		}
	}

	/**
	 * The preference is to get the Adverts which have not yet achieved their desired frequency-cap preference.
	 * If there aren't any, then the ads' are pulled in the order they were received.
	 * Should there be no more cacheable ads, it returns a null.
	 */
	@Nullable
	Ad getAdForCaching() {
		// Each loop round either returns an ad or removes one from the candidates, so the loop
		// always ends.
		updateFrequencyCappedAds();

		Ad ad = null;
		while (!adsWithoutCachedImage.isEmpty()) {

			// The cursor wraps: with 3 candidates and cursor 3, the next offer is index 0.
			if (cacheCursor >= adsWithoutCachedImage.size()) {
				cacheCursor = 0;
			}

			boolean isAReCache = false;
			// A purged ad is offered ahead of the cursor if it is still a candidate; otherwise the
			// ad at the cursor is used.
			if (!cacheWasPurged.isEmpty()) {
				isAReCache = true;
				ad = cacheWasPurged.poll();
				if (!adsWithoutCachedImage.contains(ad)) {
					ad = adsWithoutCachedImage.get(cacheCursor);
					isAReCache = false;
				}
			} else {
				ad = adsWithoutCachedImage.get(cacheCursor);
			}


			// Removing an ad that sat at the cursor, without moving the cursor, lets the next
			// candidate slide into its slot.
			if (adFilter.idfaRestricted(ad)) {
				adsWithoutCachedImage.remove(ad);
				continue;
			}

			if (adFilter.hasReachedFrequencyCap(ad)) {
				Log.i("TAPDAQ", "Won't cache, creativeId=" + ad.getCreative().getCreativeId() + " has reached frequency cap.");
				frequencyCapBlockedAds.add(ad);
				adsWithoutCachedImage.remove(ad);
				continue;
			}

			if (adFilter.hasReachedDefaultFrequencyPreference(ad)) {
				adsWithoutCachedImageBackup.add(ad);
				adsWithoutCachedImage.remove(ad);
				continue;
			}

			// Only an ad taken at the cursor advances it.
			if (!isAReCache) {
				cacheCursor++;
			}

			return ad;
		}

		// With no candidates left, one ad at its default frequency preference is moved back and
		// returned without rechecking the filters.
		if (!adsWithoutCachedImageBackup.isEmpty()) {
			ad = adsWithoutCachedImageBackup.remove();
			adsWithoutCachedImage.add(ad);
		} else {
			ad = null;
		}

		return ad;
	}

	private void updateFrequencyCappedAds() {
		// Ads that fall under their cap again move back from frequencyCapBlockedAds, once.
		for (Ad ad : frequencyCapBlockedAds) {
			if (!adFilter.hasReachedFrequencyCap(ad)) {
				frequencyCapBlockedAds.remove(ad);
				adsWithoutCachedImage.add(ad);
			}
		}
	}

	@Override
	public String toString() {
		return "AdQueue{" +
			"total number of ads=" + adsWithoutCachedImage.size() +
			", number of cached ads=" + (adsWithFreshlyCachedImage.size() + adsWithAlreadyDisplayedCachedImage.size()) +
			'}';
	}

	private void callCallbackMethodsForFetchedAds() {
		// hasAdsAvailable(creativeType) fires for every type, followed by either an
		// interstitial-specific callback or one keyed by aspect ratio and size.
		Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType);
		if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
			Tapdaq.tapdaq().callbacks().hasPortraitInterstitialAvailable();
		} else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
			Tapdaq.tapdaq().callbacks().hasLandscapeInterstitialAvailable();
		} else {
			Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType.getAspectRatio(), creativeType.getSize());
		}
	}

	private void callCallbackForMissingAds() {
		// Mirrors callCallbackMethodsForFetchedAds, but with the no-ads callbacks.
		Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType);
		if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT) {
			Tapdaq.tapdaq().callbacks().hasNoPortraitInterstitialAvailable();
		} else if (creativeType == CreativeType.INTERSTITIAL_LANDSCAPE) {
			Tapdaq.tapdaq().callbacks().hasNoLandscapeInterstitialAvailable();
		} else {
			Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType.getAspectRatio(), creativeType.getSize());
		}
	}

	private class CacheSingleAdRunnable implements Runnable {

		private final Ad adForCaching;

		public CacheSingleAdRunnable(Ad adForCaching) {
			this.adForCaching = adForCaching;
		}

		@Override
		public void run() {
			// Runs on its own thread; the outcome is recorded before the counter drops, so the
			// waiting pass sees the final queues.
			boolean cachedOK = cacheIntegrationService.cache(adForCaching);
			if (!cachedOK) {
				failedToCache.add(adForCaching);
			} else {
				adsWithFreshlyCachedImage.add(adForCaching);
				callCallbackMethodsForFetchedAds();
				// Each new fresh ad evicts the most recently displayed one, so the total of cached
				// ads stays the same whenever a displayed ad exists.
				if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
					removeLastFromAlreadyDisplayed();
				}
			}
			currentNumberOfCachesOngoing.decrementAndGet();
		}
	}

	private class CacheRunnable implements Runnable {
		@Override
		public void run() {
			// Only the thread that flips the flag from false to true runs passes; a concurrent
			// request just flags a repeat.
			if (!cacheIsCurrentlyOngoing.compareAndSet(false, true)) {
				repeatCache = true;
			} else {
				cacheToTheMax();
				// The second pass picks up work requested while the first ran, and repeatCache is
				// cleared after it.
				if (repeatCache) {
					cacheToTheMax();
					repeatCache = false;
				}
				cacheIsCurrentlyOngoing.set(false);
			}
		}
	}
}
