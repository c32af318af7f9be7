// Stand-in for MPAndroidChart's (v2.0.x) utils.ValueFormatter: turns a chart value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
