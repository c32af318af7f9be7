/*
 * Runs once after the month tab strip has been laid out, turns on smooth scrolling and scrolls the
 * strip to the selected tab.
 */
package com.evdevio.walnut.app;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver;

class MonthSelectorScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        // The listener removes itself first so that later layouts do not scroll the strip again.
        // Below JELLY_BEAN the older method name is used, because the newer one does not exist
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.mMonthSelectorTabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            activity.mMonthSelectorTabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        activity.mMonthSelectorTabLayout.setSmoothScrollingEnabled(true);
        // This runs after layout, when the tab widths are measured, so the scroll can reach the
        // selected tab.
        activity.mMonthSelectorTabLayout.setScrollPosition(activity.mMonthSelectorTabLayout.getSelectedTabPosition(), 0f, true);
    }

    final TagTxnListActivity activity;
    MonthSelectorScrollListener(TagTxnListActivity activity){
        this.activity = activity;
    }
}
