/*
 * Holds credential, device and settings values that are gathered at initialization and read when
 * analytics payloads are built. Identity and device fields are final and fixed at construction.
 * Only the frequency-cap expiration and the first-boot flag can change later, through
 * setFrequencyCapExpiration and setHasBeenBootedUp.
 */
package com.tapdaq.sdk;

import java.util.Date;

class TapdaqProperties {

    private final String applicationId;
    private final String clientKey;
    private final String idfa;
    private final String resolution;
    private final String country;
    private final String locale;
    private final String androidVersion;

    /**
     * Mutable, and replaced when the frequency cap is renewed.
     */
    private Date frequencyCapExpiration;
    /**
     * Boxed Integers, so they may be null. TapdaqInitializerRunnable fills them with screen height
     * and width divided by their GCF, such as 16 and 9.
     */
    private Integer aspectRatioHeight;
    private Integer aspectRatioWidth;
    private boolean isFirstBootup;
    private boolean isSlim;


    public TapdaqProperties(String applicationId,
                            String clientKey,
                            String idfa,
                            String resolution,
                            String country,
                            String locale,
                            String androidVersion,
                            Date frequencyCapExpiration,
                            Integer aspectRatioHeight,
                            Integer aspectRatioWidth,
                            boolean isFirstBootup,
                            boolean isSlim) {
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.idfa = idfa;
        this.resolution = resolution;
        this.country = country;
        this.locale = locale;
        this.androidVersion = androidVersion;
        this.frequencyCapExpiration = frequencyCapExpiration;
        this.aspectRatioHeight = aspectRatioHeight;
        this.aspectRatioWidth = aspectRatioWidth;
        this.isFirstBootup = isFirstBootup;
        this.isSlim = isSlim;
    }

    public void setFrequencyCapExpiration(Date frequencyCapExpiration) {
        this.frequencyCapExpiration = frequencyCapExpiration;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getIdfa() {
        return idfa;
    }

    public Date getFrequencyCapExpiration() {
        return frequencyCapExpiration;
    }

    public String resolution() {
        return resolution;
    }

    public String country() {
        return country;
    }

    public String locale() {
        return locale;
    }

    public String androidVersion() {
        return androidVersion;
    }

    public boolean isSlim() {
        return isSlim;
    }

    /**
     * TapdaqInitializerRunnable supplies this from TapdaqHelper.getIsFirstBootup, so it is true
     * only on the first run after preferences are empty.
     */
    public boolean getIsFirstBootup() {
        return isFirstBootup;
    }

    /**
     * A one-way switch; no method sets the flag back to true.
     */
    public void setHasBeenBootedUp() {
        this.isFirstBootup = false;
    }

    public Integer getAspectRatioHeight() {
        return aspectRatioHeight;
    }

    public Integer getAspectRatioWidth() {
        return aspectRatioWidth;
    }
}
