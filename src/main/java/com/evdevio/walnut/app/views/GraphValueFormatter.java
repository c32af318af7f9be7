/*
 * Passes every chart value unchanged to the injected NumberFormat, so labels follow its locale and
 * digit settings and large amounts are never shortened.
 */
package com.evdevio.walnut.app.views;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.NumberFormat;

/**
 * Chart labels in the given number format.
 */
public class GraphValueFormatter implements ValueFormatter {
    private NumberFormat mFormat;

    public GraphValueFormatter(NumberFormat format) {
        mFormat = format;
    }

    @Override
    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
