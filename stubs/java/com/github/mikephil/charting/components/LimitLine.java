// Stand-in for MPAndroidChart's (v2.0.x) components.LimitLine: a labelled line at a fixed y value.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    public enum LimitLabelPosition {
        POS_LEFT
    }

    private final float mLimit;
    private final String mLabel;
    private LimitLabelPosition mLabelPosition = LimitLabelPosition.POS_LEFT;
    private int mLineColor = Color.RED;
    private float mLineWidth = 2f;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;

    public LimitLine(float limit) {
        this(limit, "");
    }

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        mLabelPosition = position;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    /**
     * Does nothing here; in MPAndroidChart it draws the limit line dashed.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }
}
