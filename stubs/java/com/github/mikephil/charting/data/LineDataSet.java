// Stand-in for MPAndroidChart's (v2.0.x) data.LineDataSet (with the fork's single-circle and
// single-value options): the points of one line.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    public enum Mode {
        HORIZONTAL_BEZIER
    }

    private Mode mMode;
    private float mLineWidth = 1f;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private int mCircleColorHole = Color.WHITE;
    private float mCircleSize = 4f;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private boolean mDrawCubic;
    private boolean mDrawFilled;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private int mCircleOnlyIndex = -1;
    private int mValueOnlyIndex = -1;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * Circle colour and size are stored but unused; this stub's LineChart draws circles in the
     * line colour at a fixed 8 px radius, unlike MPAndroidChart.
     */
    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setCircleColorHole(int color) {
        mCircleColorHole = color;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    /**
     * Stored but unused here; MPAndroidChart draws the line as a cubic curve.
     */
    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    /** Draws a circle only at the given x index (a negative index: at every point). */
    public void showCircleOnlyForIndex(int xIndex) {
        mCircleOnlyIndex = xIndex;
    }

    /** Draws a value label only at the given x index (a negative index: at every point). */
    public void showValueOnlyForIndex(int xIndex) {
        mValueOnlyIndex = xIndex;
    }

    /** Whether a circle is drawn at the given x index. */
    public boolean isCircleShown(int xIndex) {
        return mDrawCircles && (mCircleOnlyIndex < 0 || mCircleOnlyIndex == xIndex);
    }
}
