/*
 * Base record that carries an ad's application, targeting, subscription and creative ids plus its
 * creative type. All fields are final and set once in the constructor.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;

abstract class AnalyticsData {
    final String applicationId;
    final String targetingId;
    final String subscriptionId;
    final String creativeId;
    final CreativeType creativeType;

    public AnalyticsData(String applicationId, String targetingId, @Nullable String subscriptionId, String creativeId, CreativeType creativeType) {
        this.applicationId = applicationId;
        this.targetingId = targetingId;
        this.subscriptionId = subscriptionId;
        this.creativeId = creativeId;
        this.creativeType = creativeType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getTargetingId() {
        return targetingId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public CreativeType getCreativeType() {
        return creativeType;
    }

    @Nullable
    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Subscription id is the only field the constructor accepts as null; this is true exactly when
     * one was given.
     */
    public boolean hasSubscriptionId() {
        return (getSubscriptionId() != null);
    }
}
