/*
 * Counts displays of one frequency-capped subscription against a cap over a window of days. The
 * first counted display sets an expiration durationInDays ahead. isAllowedToDisplay drops the
 * count once that date has passed, then compares the count to the cap. addDisplayAndUpdate also
 * restarts counting when the ad's cap or duration differs from the stored values. The
 * four-argument constructor restores saved state, discarding the count if its expiration has
 * already passed.
 */
package com.tapdaq.sdk;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class DisplayTracker {
    private int displayCount;
    private int displayCap;
    private int durationInDays;
    /**
     * Null until the first display is counted, or when restored state had already expired;
     * hasStartedCounting relies on this.
     */
    private Date expirationOfCapping;

    public DisplayTracker(int displayCap, int durationInDays) { // this is intended for newly started capping
        displayCount = 0;
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;
    }

    public DisplayTracker(int displayCap, int durationInDays, int displayCount, Date expirationOfCapping) { // for pre-existing capping
        this.displayCap = displayCap;
        this.durationInDays = durationInDays;

        // An expired saved window restarts from zero and leaves the expiration null, so the next
        // display opens a fresh window.
        if(new Date().after(expirationOfCapping)) {
            this.displayCount = 0;
        } else {
            this.displayCount = displayCount;
            this.expirationOfCapping = expirationOfCapping;
        }
    }

    /*
     * This will determine if the ad passed is the same as the one currently being tracked. If not,
     * it will reset the tracker. This is intended for if the ad's subscription id has not changed,
     * but the frequency cap or duration has.
     */
    void addDisplayAndUpdate(Ad ad) {
        // Example: stored cap 3 over 7 days and the ad now says 5 over 7; the cap becomes 5 and
        // the count restarts, so the next step opens a new window.
        if(ad.getFrequencyCap() != displayCap || ad.getFrequencyCapDurationInDays() != durationInDays) {
            displayCap = ad.getFrequencyCap();
            durationInDays = ad.getFrequencyCapDurationInDays();
            displayCount = 0;
        }

        // Only the first display of a window sets its end; a duration of 7 puts the end 7 ×
        // 86,400,000 ms from now.
        if(displayCount == 0) {
            expirationOfCapping = new Date(getCurrentTimeInMilliseconds() + getDaysInMilliseconds(durationInDays));
        }

        displayCount++;
    }

    boolean isAllowedToDisplay() {
        if(hasStartedCounting() && capHasExpired()) {
            Log.i("TAPDAQ", "Cap has expired.");

            // Only the count is reset; the past date stays, so the next addDisplayAndUpdate sees
            // count 0 and starts a new window.
            displayCount = 0;
        }

        // With cap 3, counts 0, 1 and 2 allow a display and count 3 blocks it.
        return (displayCount < displayCap);
    }

    private boolean hasStartedCounting() {
        return (expirationOfCapping != null);
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public int getDisplayCap() {
        return displayCap;
    }

    public int getDurationInDays() {
        return durationInDays;
    }

    public Date getExpirationOfCapping() {
        return expirationOfCapping;
    }

    private boolean capHasExpired() {
        return expirationOfCapping.before(new Date());
    }

    private long getCurrentTimeInMilliseconds() {
        return new Date().getTime();
    }

    private long getDaysInMilliseconds(int numberOfDays) {
        return TimeUnit.MILLISECONDS.convert(numberOfDays, TimeUnit.DAYS);
    }

    @Override
    public String toString() {
        return "DisplayTracker{" +
                "displayCount=" + displayCount +
                ", displayCap=" + displayCap +
                ", durationInDays=" + durationInDays +
                ", expirationOfCapping=" + (expirationOfCapping != null ? expirationOfCapping.toGMTString() : null) +
                '}';
    }
}
