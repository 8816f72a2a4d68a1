package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an advert's images into Tapdaq's image cache.
 */
class CacheIntegrationServiceImpl implements CacheIntegrationService {

    /**
     * True only when the creative's image and, for a native advert, its icon were both cached.
     */
    @Override
    public boolean cache(Ad ad) {
        boolean cached = cacheImage(ad.getCreative().getImageUrl());
        if (ad instanceof NativeAd) {
            // cacheImage runs before && reads cached, so the icon is fetched even after the main
            // image failed.
            cached = cacheImage(((NativeAd) ad).getIconUrl()) && cached;
        }
        return cached;
    }

    private boolean cacheImage(String url) {
        // try-with-resources closes the stream on every path. A malformed URL is an IOException
        // too.
        try (InputStream inputStream = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // decodeStream gives null for data it can't decode; nothing is cached then.
            if (!ValidationLog.notNull(bitmap, "Could not decode the image at " + url)) {
                return false;
            }
            Tapdaq.tapdaq().cacheImage(url, bitmap);
            return true;
        } catch (IOException e) {
            Log.e("TAPDAQ", "Failed to download the image at " + url, e);
            return false;
        }
    }
}
