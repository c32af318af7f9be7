/*
 * Reversing the arguments of Double.compare sorts from high to low. For entries of 500 and 200,
 * compare returns Double.compare(200, 500) < 0, so 500 comes first. A null value fails on
 * unboxing.
 */
package com.evdevio.walnut.app.summary;

import java.util.Comparator;
import java.util.Map;

// Orders category totals by amount, largest first.
public final class CategoryAmountComparator implements Comparator<Map.Entry<String, Double>> {
    @Override
    public int compare(Map.Entry<String, Double> e1, Map.Entry<String, Double> e2) {
        return Double.compare(e2.getValue(), e1.getValue());
    }
}
