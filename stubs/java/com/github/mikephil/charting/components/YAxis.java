// Stand-in for MPAndroidChart's (v2.0.x) components.YAxis: the y axis options and scale.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float mAxisMaxValue = Float.NaN;
    private ValueFormatter mValueFormatter;

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    /** The top of the axis that was set, or NaN when the data decides. */
    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
