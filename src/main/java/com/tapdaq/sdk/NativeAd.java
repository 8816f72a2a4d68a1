/*
 * Holds one native ad: the store metadata parsed from a queue response, set once through the
 * constructor, plus an icon bitmap and a creative type that package code sets later. The public
 * getters expose the metadata so the host app can draw its own layout. triggerDisplay and
 * triggerClick report impressions and clicks through the Tapdaq singleton, tagging each with the
 * ad's inherited ids, the creative id and the creative type.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public class NativeAd extends Ad
{
    private final String appName;
    private final String description;
    private final String ageRating;
    private final String appSize;
    private final String averageReview;
    private final String totalReviews;
    private final String category;
    private final String appVersion;
    private final String price;
    private final String currency;
    private final String developerName;
    private final String buttonText;
    private final String iconUrl;

    /**
     * Both stay null until the package setters run; triggerDisplay and triggerClick pass
     * creativeType along as is, null included.
     */
    private Bitmap iconImage;
    private CreativeType creativeType;

    /**
     * Any metadata argument may be null, because the queue parser passes null for each absent
     * metadata key except the icon URL.
     */
    public NativeAd(String applicationId, String subscriptionId, String targetingId, String storeId, String customUrl,
                    boolean isBlockingIfAlreadyInstalled, @Nullable Integer frequencyCap, @Nullable Integer frequencyCapDurationInDays,
                    String iconUrl, String appName, String description, String ageRating, String appSize, String averageReview,
                    String totalReviews, String category, String appVersion, String price, String currency, String developerName,
                    String buttonText)
    {
        super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled, frequencyCap, frequencyCapDurationInDays);
        this.iconUrl = iconUrl;
        this.appName = appName;
        this.description = description;
        this.ageRating = ageRating;
        this.appSize = appSize;
        this.averageReview = averageReview;
        this.totalReviews = totalReviews;
        this.category = category;
        this.appVersion = appVersion;
        this.price = price;
        this.currency = currency;
        this.developerName = developerName;
        this.buttonText = buttonText;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getAgeRating()
    {
        return ageRating;
    }

    public String getAppSize()
    {
        return appSize;
    }

    public String getAverageReview()
    {
        return averageReview;
    }

    public String getTotalReviews()
    {
        return totalReviews;
    }

    public String getCategory()
    {
        return category;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getPrice()
    {
        return price;
    }

    public String getCurrency()
    {
        return currency;
    }

    public String getDeveloperName()
    {
        return developerName;
    }

    public String getButtonText()
    {
        return buttonText;
    }

    public Bitmap getIconImage()
    {
        return iconImage;
    }

    String getIconUrl()
    {
        return iconUrl;
    }

    void setIconImage(Bitmap iconImage)
    {
        this.iconImage = iconImage;
    }

    void setCreativeType(CreativeType creativeType)
    {
        this.creativeType = creativeType;
    }

    public void triggerDisplay(Context context)
    {
        // The impression counter is updated before the stats call, so it has already counted this
        // display even if the stats report then throws.
        Tapdaq.tapdaq().updateImpressionCounter(this, context);

        ImpressionData impressionData =
                new ImpressionData(applicationId, targetingId, subscriptionId,
                        getCreativeId(), creativeType);

        Tapdaq.tapdaq().sendStats(impressionData, context);
    }

    public void triggerClick(Context context)
    {
        // The click intent is launched first; if startActivity throws, no click stats are sent.
        context.startActivity(getClickIntent(context));

        ClickData clickData = new ClickData(applicationId, targetingId, subscriptionId,
                getCreativeId(), creativeType);

        Tapdaq.tapdaq().sendStats(clickData, context);
    }

    /**
     * Returns null instead of throwing when no creative has been attached.
     */
    @Nullable
    public Bitmap getImage()
    {
        Creative creative = getCreative();
        return creative == null ? null : creative.getImage();
    }

    /**
     * Requires a creative to be set; the queue parser sets one right after building each ad.
     */
    private String getCreativeId()
    {
        return getCreative().getCreativeId();
    }
}
