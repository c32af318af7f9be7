/*
 * Finds the largest of crore, lakh and thousand that the absolute value reaches and divides by it.
 * It prints at most one decimal with the unit suffix and puts a minus back in front for negatives.
 * Smaller values go straight to the injected NumberFormat.
 */
package com.evdevio.walnut.app.views;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Chart and summary amounts. Below a thousand the amount is given in the number format (with its
 * currency sign); from a thousand up it is shortened to thousands (K), lakhs (L) or crores (Cr),
 * without the sign, so callers add it where they want it.
 */
public class GraphValueAmountFormatter implements ValueFormatter {
    private static final double THOUSAND = 1000d;
    private static final double LAKH = 100000d;
    private static final double CRORE = 10000000d;

    private NumberFormat mFormat;
    /**
     * "#.#" drops a trailing zero: 1500 gives 1.5K and 2000 gives 2K.
     */
    private DecimalFormat mShortFormat = new DecimalFormat("#.#");

    public GraphValueAmountFormatter(NumberFormat format) {
        mFormat = format;
    }

    @Override
    public String getFormattedValue(float value) {
        double abs = Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (abs >= CRORE) {
            return sign + mShortFormat.format(abs / CRORE) + "Cr";
        } else if (abs >= LAKH) {
            return sign + mShortFormat.format(abs / LAKH) + "L";
        } else if (abs >= THOUSAND) {
            return sign + mShortFormat.format(abs / THOUSAND) + "K";
        }
        return mFormat.format(value);
    }
}
