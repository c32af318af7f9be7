// Stand-in for MPAndroidChart's (v2.0.x) charts.Chart: a view that keeps its chart data, its
// highlight and its listeners, and reports taps on values. Drawing is left to the subclasses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartLongPressedListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {

    protected T mData;
    protected Highlight[] mIndicesToHighlight;
    protected boolean mHighlightEnabled = true;
    protected boolean mTouchEnabled = true;
    protected String mDescription = "";
    protected Legend mLegend = new Legend();
    protected OnChartValueSelectedListener mSelectionListener;
    protected OnChartLongPressedListener mLongPressListener;
    private final GestureDetector mGestureDetector;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(getHighlightByTouchPoint(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
                Entry entry = entryFor(h);
                if (entry != null && mLongPressListener != null) {
                    highlightTouch(h);
                    mLongPressListener.onValueSelected(entry, h.getDataSetIndex(), h);
                }
            }
        });
    }

    /** The value under a touch point of this view, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /** A tap selects the value under it and tells the listener; a tap beside the values clears it. */
    private void onTap(Highlight h) {
        if (!mHighlightEnabled) {
            return;
        }
        Entry entry = entryFor(h);
        if (entry == null) {
            highlightValues(null);
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            highlightTouch(h);
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(entry, h.getDataSetIndex(), h);
            }
        }
    }

    private Entry entryFor(Highlight h) {
        return h == null || mData == null ? null : mData.getEntryForHighlight(h);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public boolean isEmpty() {
        if (mData == null) {
            return true;
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            if (mData.getDataSetByIndex(i).getEntryCount() > 0) {
                return false;
            }
        }
        return true;
    }

    public void notifyDataSetChanged() {
        // Only redraws; the library also recalculates axis ranges, offsets and the legend from the
        // changed data.
        invalidate();
    }

    public float getYMax() {
        return mData == null ? 0f : mData.getYMax();
    }

    public int getXValCount() {
        return mData == null ? 0 : mData.getXValCount();
    }

    /**
     * Stored but never drawn, and the colour and size setters below do nothing; the library draws
     * the description in a corner of the chart.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDescriptionColor(int color) {
    }

    public void setDescriptionTextSize(float size) {
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Ignored, as are the extra offsets below: this chart neither flings nor pads its content,
     * unlike the library.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setExtraRightOffset(float offset) {
    }

    public void setExtraBottomOffset(float offset) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartLongPressedListener(OnChartLongPressedListener listener) {
        mLongPressListener = listener;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    /** Highlights the value at the x index in the data set; a negative index clears. No callback. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (xIndex < 0 || dataSetIndex < 0 || mData == null || dataSetIndex >= mData.getDataSetCount()) {
            highlightValues(null);
        } else {
            highlightValues(new Highlight[] {new Highlight(xIndex, dataSetIndex)});
        }
    }

    /** Sets the highlighted values (null clears). No callback. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Highlights one value as a touch would; null clears. The listener is told only of real taps. */
    public void highlightTouch(Highlight high) {
        // Unlike the library's highlightTouch, this never calls the selection listener; onTap and
        // the long-press handler call their listeners themselves after it.
        highlightValues(high == null || entryFor(high) == null ? null : new Highlight[] {high});
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    protected boolean isHighlighted(int dataSetIndex, int xIndex) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if (h.getDataSetIndex() == dataSetIndex && h.getXIndex() == xIndex) {
                return true;
            }
        }
        return false;
    }

    /** Shows the data at once: this stand-in does not animate. */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /** Shows the data at once: this stand-in does not animate. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }
}
