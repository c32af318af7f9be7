// Stand-in for Firebase JobDispatcher's Trigger (com.firebase.jobdispatcher): when a job may run.
package com.firebase.jobdispatcher;

public final class Trigger {

    private final int mWindowStart;
    private final int mWindowEnd;

    private Trigger(int windowStart, int windowEnd) {
        mWindowStart = windowStart;
        mWindowEnd = windowEnd;
    }

    /** A job that may run between windowStart and windowEnd seconds from now. */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window " + windowStart + ".." + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }

    @Override
    public String toString() {
        return "window " + mWindowStart + ".." + mWindowEnd + " s";
    }
}
