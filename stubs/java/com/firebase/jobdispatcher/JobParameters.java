// Stand-in for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher): the job a JobService runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * In the library this is an interface that also exposes the service, trigger and constraints.
 */
public class JobParameters {

    private final String mTag;
    private final Bundle mExtras;
    final int mRetry;
    final int mStartId;

    JobParameters(String tag, Bundle extras, int retry, int startId) {
        mTag = tag;
        mExtras = extras;
        mRetry = retry;
        mStartId = startId;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    @Override
    public String toString() {
        return "JobParameters{tag=" + mTag + ", extras=" + mExtras + ", retry=" + mRetry + "}";
    }
}
