/*
 * Wraps a ViewPager so that touches anywhere in the container drive the pager, and lets children
 * draw outside their bounds. Each gesture is shifted so its down point lands on the container's
 * centre before it is dispatched to the pager. While the pager is dragging or settling, each
 * scroll callback redraws the container.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import android.support.v4.view.ViewPager;

public class PagerContainer extends RelativeLayout implements ViewPager.OnPageChangeListener {
    public ViewPager viewPager;

    public boolean isScrolling = false;

    public final Point centerPoint = new Point();
    public final Point downPoint = new Point();

    public PagerContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Children may draw outside their bounds, so page content extending past the pager stays
        // visible.
        setClipChildren(false);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        centerPoint.x = w / 2;
        centerPoint.y = h / 2;
    }

    @Override
    public final void onFinishInflate()
    {
        super.onFinishInflate();
        try {
            // The first child must be a ViewPager. A ClassCastException, or a NullPointerException
            // when there is no child, becomes the IllegalStateException below.
            viewPager = (ViewPager) getChildAt(0);
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = (int)ev.getX();
                downPoint.y = (int)ev.getY();
                break;
        }

        // Every event in a gesture is shifted by the offset taken from its down point. In a 400 by
        // 200 container with a down at (50, 30), events move by (150, 70), so the down reaches the
        // pager at (200, 100).
        ev.offsetLocation(centerPoint.x - downPoint.x, centerPoint.y - downPoint.y);
        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // isScrolling is set by onPageScrollStateChanged, so callbacks while idle skip the redraw.
        if (isScrolling) invalidate();
    }

    @Override
    public final void onPageSelected(int position) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
    }
}
