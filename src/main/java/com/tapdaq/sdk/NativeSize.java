/*
 * Enumerates three size tiers, small to large, as plain constants.
 */
package com.tapdaq.sdk;

public enum NativeSize
{
  SMALL,
  MEDIUM,
  LARGE
}
