/*
 * Lists the two ad kinds, interstitial and native.
 */
package com.tapdaq.sdk;

enum AdType {
    INTERSTITIAL,
    NATIVE
}
