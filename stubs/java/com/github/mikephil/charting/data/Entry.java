// Stand-in for MPAndroidChart's (v2.0.x) data.Entry (with the fork's actual value): one value at an x index.
package com.github.mikephil.charting.data;

public class Entry {

    private float mVal;
    private float mActualVal;
    private boolean mHasActualVal;
    private int mXIndex;
    private Object mData;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public Entry(float val, int xIndex, Object data) {
        this(val, xIndex);
        mData = data;
    }

    public float getVal() {
        return mVal;
    }

    public void setVal(float val) {
        mVal = val;
    }

    /** The value before it was scaled for drawing; the drawn value when none was set. */
    public float getActualVal() {
        return mHasActualVal ? mActualVal : mVal;
    }

    public void setActualVal(float actualVal) {
        mActualVal = actualVal;
        mHasActualVal = true;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public Object getData() {
        return mData;
    }
}
