// Stand-in for MPAndroidChart's (v2.0.x) charts.BarLineChartBase: a chart with x and y axes and a
// scrollable window of x indices. Taps map to the x index (column) under them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    protected XAxis mXAxis = new XAxis();
    protected YAxis mAxisLeft = new YAxis();
    protected YAxis mAxisRight = new YAxis();
    private float mVisibleXRange = Float.NaN;
    private float mLowestVisibleX;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Empty, like the gesture, grid and offset setters below: the chart never zooms or drags and
     * ignores viewport offsets, which the library applies.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
    }

    /** How many x indices the view shows at a time. */
    public void setVisibleXRange(float range) {
        mVisibleXRange = range;
        mLowestVisibleX = clampLowest(mLowestVisibleX);
        invalidate();
    }

    /** Scrolls so that the given x index is the first one shown (as far as the data reaches). */
    public void moveViewToX(float xIndex) {
        mLowestVisibleX = clampLowest(xIndex);
        invalidate();
    }

    /** Scrolls so that the given x index is in the middle of the view (as far as the data reaches). */
    public void centerViewTo(int xIndex, float yValue, YAxis.AxisDependency axis) {
        // yValue and axis are ignored; the library also centres the view vertically on yValue.
        mLowestVisibleX = clampLowest(xIndex - getVisibleCount() / 2f);
        invalidate();
    }

    @Override
    public void setData(T data) {
        super.setData(data);
        mLowestVisibleX = clampLowest(mLowestVisibleX);
    }

    /** The number of x indices in view. */
    protected float getVisibleCount() {
        int count = getXValCount();
        return Float.isNaN(mVisibleXRange) || mVisibleXRange <= 0 || mVisibleXRange > count ? count : mVisibleXRange;
    }

    /** The first x index in view. */
    protected int getLowestVisibleXIndex() {
        return (int) mLowestVisibleX;
    }

    private float clampLowest(float x) {
        return Math.max(0f, Math.min(x, getXValCount() - getVisibleCount()));
    }

    /** The largest y value the chart scales to: the left axis maximum if set, else the data's. */
    protected float getScaleMax() {
        float max = mAxisLeft.getAxisMaxValue();
        if (Float.isNaN(max) || max <= 0f) {
            max = getYMax();
        }
        return max <= 0f ? 1f : max;
    }

    /** The x index of the column under a position along the x direction (0..length). */
    protected int xIndexAt(float position, float length) {
        float count = getVisibleCount();
        if (count <= 0 || length <= 0) {
            return -1;
        }
        return getLowestVisibleXIndex() + (int) (position / length * count);
    }

    /** The data set whose value at the x index lies nearest to a value, or -1 when none has one. */
    protected int dataSetIndexNearest(int xIndex, float value) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            Entry e = mData.getDataSetByIndex(i).getEntryForXIndex(xIndex);
            if (e != null && Math.abs(e.getVal() - value) < bestDistance) {
                bestDistance = Math.abs(e.getVal() - value);
                best = i;
            }
        }
        return best;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // The whole view width counts as the plot area, where the library takes off its axis
        // offsets before mapping a touch to an x index.
        int xIndex = xIndexAt(x, getWidth());
        if (xIndex < 0 || getHeight() <= 0) {
            return null;
        }
        int dataSet = dataSetIndexNearest(xIndex, (getHeight() - y) / getHeight() * getScaleMax());
        return dataSet < 0 ? null : new Highlight(xIndex, dataSet);
    }
}
