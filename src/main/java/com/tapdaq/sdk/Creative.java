/*
 * Pairs a creative id and its image URL with a Bitmap that is set later; getImage returns null
 * until setImage is called.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;

class Creative {
    private Bitmap image;
    private final String creativeId;
    private final String imageUrl;

    public Creative(String creativeId, String imageUrl) {
        this.creativeId = creativeId;
        this.imageUrl = imageUrl;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Bitmap getImage() {
        return image;
    }
}
