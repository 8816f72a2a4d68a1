/*
 * Gathers the JSON key names used to build analytics payloads, plus a few fixed values such as the
 * SDK identifier and the operating system name.
 */
package com.tapdaq.sdk;

final class AnalyticsJSONKeys {
    public static final String APPLICATION_ID = "advertiserId";
    public static final String TARGETING_ID = "targetingId";
    public static final String SUBSCRIPTION_ID = "subscriptionId";
    public static final String CREATIVE_ID = "creativeId";
    public static final String CLICK_ID = "clickId";
    public static final String DATE = "dateCreated";

    public static final String SDK_IDENTIFIER = "sdkIdentifier";
    /**
     * VALUE_ constants are values placed under a key rather than key names; this one belongs under
     * SDK_IDENTIFIER.
     */
    public static final String VALUE_SDK_IDENTIFIER = "android-sdk_2.4.3";

    public static final String IDFA = "identifier";
    public static final String FIRST_BOOTUP = "firstBootup";
    public static final String DEVICE = "device";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String COUNTRY = "country";
    public static final String LOCALE = "locale";
    public static final String OS = "operatingSystem";
    public static final String OS_VERSION = "operatingSystemVersion";
    public static final String DEVICE_USER = "deviceUser";
    public static final String RESOLUTION = "resolution";

    /**
     * The device and ad height and width keys are the same strings, so they can only be told apart
     * when put under the separate ASPECT_RATIO_DEVICE and ASPECT_RATIO_AD parent keys.
     */
    public static final String ASPECT_RATIO_DEVICE = "aspectRatio";
    public static final String ASPECT_RATIO_DEVICE_HEIGHT = "height";
    public static final String ASPECT_RATIO_DEVICE_WIDTH = "width";
    public static final String ASPECT_RATIO_AD = "advertAspectRatio";
    public static final String ASPECT_RATIO_AD_HEIGHT = "height";
    public static final String ASPECT_RATIO_AD_WIDTH = "width";

    public static final String VALUE_OS = "android";
}
