/*
 * Wraps the database read for the summary period in a Callable, so the read can run off the main
 * thread.
 */
package com.evdevio.walnut.app.summary;

import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import java.util.ArrayList;
import java.util.concurrent.Callable;

// Reads the line of credit's ongoing drawdowns for the summary's EMI card.
public final class LoanDrawdownSupplier implements Callable<ArrayList<LoanDrawDown>> {
    public final SummaryActivity activity;

    public LoanDrawdownSupplier(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public ArrayList<LoanDrawDown> call() {
        // The period bounds are read when call runs, not when the supplier is built.
        return activity.database.getOffers(activity.startCalendar.getTime(), activity.endCalendar.getTime());
    }
}
