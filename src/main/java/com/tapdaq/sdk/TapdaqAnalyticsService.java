/*
 * Declares the analytics calls on typed data, each returning a success flag.
 */
package com.tapdaq.sdk;

interface TapdaqAnalyticsService
{
  boolean bootUp();

  boolean sendImpression(ImpressionData impressionData);

  boolean click(ClickData clickData);
}
