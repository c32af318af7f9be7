package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

/**
 * Listener for callbacks when a value inside the chart is long pressed.
 */
public interface OnChartLongPressedListener {

    /**
     * Called when a value inside the chart has been long pressed.
     * 
     * @param e The selected Entry.
     * @param dataSetIndex The Index of the DataSet the entry belongs to.
     * @param h The corresponding highlight object.
     */
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h);
}
