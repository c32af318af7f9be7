// Stand-in for MPAndroidChart's (v2.0.x) data.DataSet: a labelled list of entries with its drawing options.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    protected List<T> mYVals;
    protected String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected ValueFormatter mValueFormatter;
    protected boolean mDrawValues = true;
    protected int mHighLightColor = Color.rgb(255, 187, 115);
    protected int mValueTextColor = Color.BLACK;
    protected float mValueTextSize = 10f;
    protected Typeface mValueTypeface;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<T>() : yVals;
        mLabel = label;
        mColors.add(0xFF8CEAFF);
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    /** The entry at the given x index, or null. */
    public T getEntryForXIndex(int xIndex) {
        for (T e : mYVals) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    /**
     * Starts from zero, so an all-negative set gives 0 here; MPAndroidChart returns the largest
     * value.
     */
    public float getYMax() {
        float max = 0f;
        for (T e : mYVals) {
            max = Math.max(max, e.getVal());
        }
        return max;
    }

    public void setColor(int color) {
        mColors = new ArrayList<>();
        mColors.add(color);
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors.isEmpty() ? 0xFF8CEAFF : mColors.get(index % mColors.size());
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    /** The colour a highlighted value is drawn in. */
    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueTypeface(Typeface typeface) {
        mValueTypeface = typeface;
    }
}
