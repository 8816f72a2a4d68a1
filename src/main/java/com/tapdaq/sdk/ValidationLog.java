package com.tapdaq.sdk;

import android.util.Log;

/**
 * Checks that log their message under "TAPDAQ" when they fail.
 */
class ValidationLog {
    static boolean notNull(Object object, String message) {
        return isTrue(object != null, message);
    }

    /**
     * Logs only on failure and returns the condition, so the call can be used inside an if.
     */
    static boolean isTrue(boolean condition, String message) {
        if (!condition) {
            Log.e("TAPDAQ", message);
        }
        return condition;
    }
}
