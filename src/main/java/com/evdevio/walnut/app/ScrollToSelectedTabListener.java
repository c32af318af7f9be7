package com.evdevio.walnut.app;

import android.os.Build;
import android.view.ViewTreeObserver;

/**
 * A simple implementation of {@link ViewTreeObserver.OnGlobalLayoutListener}
 */
class ScrollToSelectedTabListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final TxnListActivity activity;

    ScrollToSelectedTabListener(TxnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Removes itself first so the scroll runs only on the first layout.
        // removeOnGlobalLayoutListener exists from API 16, and older versions use
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.mMonthSelectorTabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            activity.mMonthSelectorTabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        // scroll to the selected tab once after the first layout
        activity.mMonthSelectorTabLayout.setSmoothScrollingEnabled(true);
        activity.mMonthSelectorTabLayout.setScrollPosition(activity.mMonthSelectorTabLayout.getSelectedTabPosition(), 0f, true);
    }// end onGlobalLayout
}// end class
