/*
 * Enumerates seven fixed ratio choices, each named as two numbers joined by X.
 */
package com.tapdaq.sdk;

public enum NativeAspectRatio
{
  _1X2,
  _2X1,
  _2X3,
  _3X2,
  _1X5,
  _5X1,
  _1X1
}
