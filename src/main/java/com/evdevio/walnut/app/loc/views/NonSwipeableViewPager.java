package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import android.support.v4.view.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Puts a FixedSpeedScroller into the ViewPager field named "mScroller" by reflection. If the
        // field is missing or cannot be set, the trace is printed and the pager is left as constructed.
        try {
            Class<?> viewPager = ViewPager.class;
            Field scroller;
            scroller = viewPager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedSpeedScroller(getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    /**
     * Ignores the requested duration, so every page change animates for the same time whatever the
     * distance.
     */
    public final class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Set Scroll Speed (350 is in millis)
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
