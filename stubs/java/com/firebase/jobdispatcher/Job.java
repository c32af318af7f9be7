// Stand-in for Firebase JobDispatcher's Job (com.firebase.jobdispatcher): a job for a JobService,
// with its tag, extras and scheduling options.
package com.firebase.jobdispatcher;

import android.os.Bundle;

import java.util.Arrays;

public final class Job {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";
    static final String EXTRA_RETRY = "com.firebase.jobdispatcher.RETRY";

    private final Builder mBuilder;

    private Job(Builder builder) {
        mBuilder = builder;
    }

    Class<? extends JobService> getService() {
        return mBuilder.mService;
    }

    /** What the JobService is started with. */
    Bundle toExtras() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TAG, mBuilder.mTag);
        bundle.putBundle(EXTRA_EXTRAS, mBuilder.mExtras);
        return bundle;
    }

    @Override
    public String toString() {
        return "Job{tag=" + mBuilder.mTag + ", service=" + mBuilder.mService.getName()
                + ", recurring=" + mBuilder.mRecurring + ", lifetime=" + mBuilder.mLifetime
                + ", trigger=" + mBuilder.mTrigger + ", replaceCurrent=" + mBuilder.mReplaceCurrent
                + ", constraints=" + Arrays.toString(mBuilder.mConstraints) + ", extras=" + mBuilder.mExtras + "}";
    }

    public static final class Builder {

        private Class<? extends JobService> mService;
        private String mTag;
        /**
         * Recurring, lifetime, trigger, replace-current, retry strategy and constraints have no
         * effect here: toExtras passes on only tag and extras, and JobService always backs off
         * with DEFAULT_EXPONENTIAL, whereas the library gives them all to the scheduler.
         */
        private boolean mRecurring;
        private int mLifetime;
        private Trigger mTrigger;
        private boolean mReplaceCurrent;
        private RetryStrategy mRetryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int[] mConstraints = new int[0];
        private Bundle mExtras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            mLifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            mReplaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            mConstraints = constraints;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /** Throws IllegalStateException when the service or the tag is missing. */
        public Job build() {
            // Only service and tag are checked here; the library's validator also checks trigger,
            // lifetime and constraints and throws its own ValidationException.
            if (mService == null || mTag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
