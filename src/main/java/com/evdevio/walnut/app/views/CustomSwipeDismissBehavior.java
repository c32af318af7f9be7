package com.evdevio.walnut.app.views;

import android.support.design.widget.SwipeDismissBehavior;
import android.view.View;

/**
 * Swipe-to-dismiss for the home and promotion cards in a CoordinatorLayout: the design library's
 * behavior, set up by its callers with setSwipeDirection and setListener.
 */
public class CustomSwipeDismissBehavior<V extends View> extends SwipeDismissBehavior<V> {
}
