/*
 * Click record that adds a random click id, drawn once at construction, to the shared ad fields.
 */
package com.tapdaq.sdk;

import java.math.BigInteger;
import java.util.Random;

class ClickData extends AnalyticsData {
    private Integer clickId;

    public ClickData(String applicationId, String targetingId, String subscriptionId, String creativeId, CreativeType creativeType) {
        super(applicationId, targetingId, subscriptionId, creativeId, creativeType);

        clickId = generateLargeRandomNumber();
    }

    public Integer getClickId() {
        return clickId;
    }

    private Integer generateLargeRandomNumber() {
        // Keeps the low 32 bits of a 256-bit random number; abs is applied before truncation, so
        // the int can still be negative.
        return new BigInteger(256, new Random()).abs().intValue();
    }
}
