/*
 * Its only state is the page count and the current page. setViewPager hooks this view into the
 * pager as a page listener and into the pager's adapter through mObserver. The observer refreshes
 * the count, and onPageSelected moves the solid dot. The adapter is read only in setViewPager, so
 * the pager needs its adapter before that call.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of dots under a ViewPager, one a page, the current page's dot drawn solid. It follows the
 * pager's page changes and the adapter's page count.
 */
public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private int mPageCount;
    private int mCurrentPage;

    private float mDotRadius;
    private float mGap;
    private Paint mUnselectedPaint;
    private Paint mSelectedPaint;

    /**
     * Kept in a field so the same instance can be unregistered when another pager is set.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setPageCount();
        }
    };

    public InkPageIndicator(Context context) {
        this(context, null);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A 4dp radius and an 8dp gap, converted once to pixels for the display density.
        mDotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ARGB with alpha 0x88, so unselected dots are partly transparent white.
        mUnselectedPaint.setColor(0x88FFFFFF);
        mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooks the previous pager and adapter, so repeated calls don't leave this view
        // listening to both.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mViewPager = viewPager;
        mAdapter = viewPager.getAdapter();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        viewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        setPageCount();
    }

    private void setPageCount() {
        mPageCount = mAdapter != null ? mAdapter.getCount() : 0;
        // Clamps the current page when pages shrink: at page 4, going from 5 pages to 3 gives page
        // 2. With no pages it becomes 0.
        if (mCurrentPage >= mPageCount) {
            mCurrentPage = Math.max(0, mPageCount - 1);
        }
        // requestLayout is needed because the measured width depends on the count.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 3 pages with a 4dp radius, an 8dp gap and no padding give 24 + 16 = 40dp of
        // width and 8dp of height.
        int width = (int) (getPaddingLeft() + getPaddingRight() + mPageCount * 2 * mDotRadius
                + Math.max(0, mPageCount - 1) * mGap);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mDotRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One page, or none, draws no dots, though onMeasure still reserves their space.
        if (mPageCount <= 1) return;
        float total = mPageCount * 2 * mDotRadius + (mPageCount - 1) * mGap;
        // Centred on the full width, ignoring horizontal padding; x starts at the first dot's
        // centre.
        float x = (getWidth() - total) / 2f + mDotRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mPageCount; i++) {
            canvas.drawCircle(x, y, mDotRadius, i == mCurrentPage ? mSelectedPaint : mUnselectedPaint);
            x += 2 * mDotRadius + mGap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
