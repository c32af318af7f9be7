/*
 * Wraps one NumberFormat so that the summary's texts and its chart print amounts the same way.
 * getFormattedValue is the chart library's hook and goes through format.
 */
package com.evdevio.walnut.app.summary;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.NumberFormat;

// Formats amounts for the summary's texts and its spend chart's values and axes.
public final class AmountFormatter implements ValueFormatter {
    public final NumberFormat format;

    public AmountFormatter(NumberFormat format) {
        this.format = format;
    }

    public String format(float value) {
        return format.format(value);
    }

    @Override
    public String getFormattedValue(float value) {
        return format(value);
    }
}
