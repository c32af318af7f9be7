// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics): the served
// play-services-analytics 8.4.0 does not run beside Play services 17, so nothing is sent; trackers
// log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker for the given tracker configuration (an xml resource). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
