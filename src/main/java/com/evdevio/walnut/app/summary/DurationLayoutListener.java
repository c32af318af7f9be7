/*
 * On the first layout of the period text, records the text's on-screen x and y in the activity.
 */
package com.evdevio.walnut.app.summary;

import android.view.ViewTreeObserver;

// Keeps where the period text was first laid out, so a recreated screen need not measure it.
public final class DurationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SummaryActivity activity;

    public DurationLayoutListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first, so only the first layout's position is kept.
        activity.summaryDurationTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int[] location = new int[2];
        // getLocationOnScreen fills the array with x, then y, in screen coordinates, so the status
        // bar and app bar offsets are included.
        activity.summaryDurationTV.getLocationOnScreen(location);
        activity.durationLocation = location;
    }
}
