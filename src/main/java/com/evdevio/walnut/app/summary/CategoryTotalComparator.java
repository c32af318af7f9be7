/*
 * Sorts merchant aggregates for display, with count as the primary key and amount only breaking
 * ties.
 */
package com.evdevio.walnut.app.summary;

import java.util.Comparator;

// Orders merchant aggregates by visits, most first, then by amount.
public final class CategoryTotalComparator implements Comparator<SummaryActivity.CategoryTotal> {
    @Override
    public int compare(SummaryActivity.CategoryTotal t1, SummaryActivity.CategoryTotal t2) {
        if (t1.count != t2.count) {
            // Counts 5 and 3 give 3 - 5 < 0, so 5 comes first. With equal counts, amounts 900 and
            // 300 put 900 first.
            return t2.count - t1.count;
        }
        return Double.compare(t2.amount, t1.amount);
    }
}
