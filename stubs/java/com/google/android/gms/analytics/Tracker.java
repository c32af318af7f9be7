// Stand-in for Google Analytics v4's Tracker (com.google.android.gms.analytics): hits are logged,
// with the current screen name, and not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final int mConfigResId;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        // The screen name only shows in this log line and is not merged into the hit map, as the
        // library's tracker does with its set fields.
        Log.d(TAG, "hit (tracker " + Integer.toHexString(mConfigResId) + ", screen " + mScreenName + "): " + params);
    }
}
