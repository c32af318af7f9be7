// Stand-in for Firebase JobDispatcher's RetryStrategy (com.firebase.jobdispatcher): how long to wait
// before a job that asked for a reschedule runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    /** Waits 30 s, then twice as long on every further retry, at most an hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int mInitialBackoffSeconds;
    private final int mMaximumBackoffSeconds;

    private RetryStrategy(int initialBackoffSeconds, int maximumBackoffSeconds) {
        mInitialBackoffSeconds = initialBackoffSeconds;
        mMaximumBackoffSeconds = maximumBackoffSeconds;
    }

    /** The wait in seconds before the given retry (1 for the first). */
    long getBackoffSeconds(int retry) {
        long backoff = mInitialBackoffSeconds;
        for (int i = 1; i < retry && backoff < mMaximumBackoffSeconds; i++) {
            backoff *= 2;
        }
        return Math.min(backoff, mMaximumBackoffSeconds);
    }
}
