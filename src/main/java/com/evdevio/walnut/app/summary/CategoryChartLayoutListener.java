/*
 * Runs once, on the category card's first layout pass. It animates the badge icons only if the
 * card's tag is still null and getVisiblePercent reports at least 40.
 */
package com.evdevio.walnut.app.summary;

import android.view.ViewTreeObserver;

// Pops the top categories' icons in once their card is laid out and enough of it is on screen;
// otherwise the scroll listener does it when the card comes into view.
public final class CategoryChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SummaryActivity activity;

    public CategoryChartLayoutListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first, so later layout passes never repeat the check or the
        // animation.
        activity.categoryChartCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // For example, a card that is 39 percent on screen fails this check and one at 40 passes
        // it.
        if (activity.categoryChartCard.getTag() == null && SummaryActivity.getVisiblePercent(activity.categoryChartCard) >= 40) {
            activity.animateBadgeIcons();
        }
    }
}
