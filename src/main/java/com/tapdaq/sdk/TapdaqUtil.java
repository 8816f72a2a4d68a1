package com.tapdaq.sdk;

import android.util.Log;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

class TapdaqUtil {
    static boolean isHttpOk(StatusLine statusLine) {
        // Only 200; other 2xx codes such as 204 count as not OK.
        return statusLine.getStatusCode() == HttpStatus.SC_OK;
    }

    /**
     * Any 5xx answer.
     */
    static boolean isHavingServerIssues(StatusLine statusLine) {
        // Example: 503 is true, 600 is false.
        return statusLine.getStatusCode() >= 500 && statusLine.getStatusCode() < 600;
    }

    /**
     * Takes an int: a static wait(long) would clash with Object's final wait(long).
     */
    static void wait(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.e("TAPDAQ", "Interrupted while waiting!", e);
        }
    }
}
