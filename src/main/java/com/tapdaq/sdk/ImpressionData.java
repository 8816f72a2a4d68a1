/*
 * Impression record that carries only the shared ad fields and adds nothing to AnalyticsData.
 */
package com.tapdaq.sdk;

class ImpressionData extends AnalyticsData {
    public ImpressionData(String applicationId, String targetingId, String subscriptionId, String creativeId, CreativeType creativeType) {
        super(applicationId, targetingId, subscriptionId, creativeId, creativeType);
    }
}
