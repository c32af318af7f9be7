/*
 * On the chart's first layout pass, makes the chart visible and animates its values along the y
 * axis for 600 milliseconds.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;
import android.view.ViewTreeObserver;

// Shows the spend chart, which loads hidden, once the card is laid out, growing its bars in.
public final class WeeklyChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SummaryActivity activity;

    public WeeklyChartLayoutListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first, so later layouts do not replay the animation.
        activity.barChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The chart is made visible before animating, since an animation on a hidden chart would
        // not be seen.
        activity.barChart.setVisibility(View.VISIBLE);
        activity.barChart.animateY(600, null);
    }
}
