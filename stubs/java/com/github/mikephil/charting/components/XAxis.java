// Stand-in for MPAndroidChart's (v2.0.x) components.XAxis: the x axis options and labels.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM, BOTTOM_LEFT
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;
    private int mLabelsToSkip;
    private List<String> mValues = new ArrayList<>();

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    /**
     * Ignored here; MPAndroidChart keeps at least this many characters between labels.
     */
    public void setSpaceBetweenLabels(int characters) {
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = Math.max(0, count);
    }

    public void setValues(List<String> values) {
        mValues = values;
    }
}
