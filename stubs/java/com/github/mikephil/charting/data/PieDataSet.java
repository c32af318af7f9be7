// Stand-in for MPAndroidChart's (v2.0.x) data.PieDataSet (with the fork's actual-value option):
// the slices of a pie chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    private boolean mActualValueEnabled;
    private float mSelectionShift = 18f;
    private float mSliceSpace;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /** Whether value labels show each entry's actual value rather than its drawn value. */
    public void setActualValueEnabled(boolean enabled) {
        mActualValueEnabled = enabled;
    }

    /**
     * Selection shift and slice space are unused here, unlike MPAndroidChart's shifted slices and
     * gaps.
     */
    public void setSelectionShift(float shift) {
        mSelectionShift = shift;
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = degrees;
    }
}
