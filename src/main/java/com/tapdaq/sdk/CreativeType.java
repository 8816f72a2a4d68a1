/*
 * Lists the advert formats the SDK can queue and converts them to and from the strings sent to the
 * server and stored on the device. An interstitial is written as one of two strings, chosen by
 * screen shape, and either string reads back as the same constant. A native writes name() and
 * reads back through valueOf.
 */
package com.tapdaq.sdk;

/**
 * Ad formats: the two interstitial orientations and each native aspect ratio in three sizes.
 * Natives know their NativeAspectRatio and NativeSize; interstitials have neither.
 */
public enum CreativeType {
    /**
     * Both values are null here, so a lookup by a non-null ratio and size skips the interstitials.
     */
    INTERSTITIAL_PORTRAIT(null, null),
    INTERSTITIAL_LANDSCAPE(null, null),

    /**
     * Seven ratios times three sizes give 21 constants, and each ratio and size pair appears once,
     * so a pair matches at most one constant.
     */
    SQUARE_SMALL(NativeAspectRatio._1X1, NativeSize.SMALL),
    SQUARE_MEDIUM(NativeAspectRatio._1X1, NativeSize.MEDIUM),
    SQUARE_LARGE(NativeAspectRatio._1X1, NativeSize.LARGE),
    NEWSFEED_WIDE_SMALL(NativeAspectRatio._2X1, NativeSize.SMALL),
    NEWSFEED_WIDE_MEDIUM(NativeAspectRatio._2X1, NativeSize.MEDIUM),
    NEWSFEED_WIDE_LARGE(NativeAspectRatio._2X1, NativeSize.LARGE),
    NEWSFEED_TALL_SMALL(NativeAspectRatio._1X2, NativeSize.SMALL),
    NEWSFEED_TALL_MEDIUM(NativeAspectRatio._1X2, NativeSize.MEDIUM),
    NEWSFEED_TALL_LARGE(NativeAspectRatio._1X2, NativeSize.LARGE),
    FULLSCREEN_TALL_SMALL(NativeAspectRatio._2X3, NativeSize.SMALL),
    FULLSCREEN_TALL_MEDIUM(NativeAspectRatio._2X3, NativeSize.MEDIUM),
    FULLSCREEN_TALL_LARGE(NativeAspectRatio._2X3, NativeSize.LARGE),
    FULLSCREEN_WIDE_SMALL(NativeAspectRatio._3X2, NativeSize.SMALL),
    FULLSCREEN_WIDE_MEDIUM(NativeAspectRatio._3X2, NativeSize.MEDIUM),
    FULLSCREEN_WIDE_LARGE(NativeAspectRatio._3X2, NativeSize.LARGE),
    STRIP_TALL_SMALL(NativeAspectRatio._1X5, NativeSize.SMALL),
    STRIP_TALL_MEDIUM(NativeAspectRatio._1X5, NativeSize.MEDIUM),
    STRIP_TALL_LARGE(NativeAspectRatio._1X5, NativeSize.LARGE),
    STRIP_WIDE_SMALL(NativeAspectRatio._5X1, NativeSize.SMALL),
    STRIP_WIDE_MEDIUM(NativeAspectRatio._5X1, NativeSize.MEDIUM),
    STRIP_WIDE_LARGE(NativeAspectRatio._5X1, NativeSize.LARGE);

    private final NativeAspectRatio aspectRatio;
    private final NativeSize size;

    CreativeType(NativeAspectRatio aspectRatio, NativeSize size) {
        this.aspectRatio = aspectRatio;
        this.size = size;
    }

    public NativeAspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public NativeSize getSize() {
        return size;
    }

    /**
     * The server's name: natives go by their own name, interstitials by the slim or fat string
     * of the device's screen.
     */
    public String toStringForJSON() {
        switch (this) {
            case INTERSTITIAL_PORTRAIT:
                // properties() must be set, which happens when initialize reads them back from
                // storage or when updateProperties runs. isSlim is read on every call.
                return Tapdaq.tapdaq().properties().isSlim() ? QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM : QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT;
            case INTERSTITIAL_LANDSCAPE:
                return Tapdaq.tapdaq().properties().isSlim() ? QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_SLIM : QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT;
            default:
                // A native uses its own name; for example, SQUARE_LARGE gives "SQUARE_LARGE".
                return name();
        }
    }

    /**
     * Reads back a stored name as well as a server string.
     */
    public static CreativeType toEnum(String value) {
        // Both screen-shape strings are accepted without reading the current properties.
        if (QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM.equals(value)
                || QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT.equals(value)) {
            return INTERSTITIAL_PORTRAIT;
        }
        if (QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_SLIM.equals(value)
                || QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT.equals(value)) {
            return INTERSTITIAL_LANDSCAPE;
        }
        // Any other value goes to valueOf, which throws IllegalArgumentException for an unknown
        // name and NullPointerException for null.
        return valueOf(value);
    }
}
