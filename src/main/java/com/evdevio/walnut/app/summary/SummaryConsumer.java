/*
 * Receives the drawdowns read for the summary period and replaces the EMI list's contents with
 * them.
 */
package com.evdevio.walnut.app.summary;

import com.evdevio.walnut.app.loc.components.LoanDrawDown;

import java.util.ArrayList;

import io.reactivex.functions.Consumer;

// Puts freshly read drawdowns into the EMI card's list; its observer shows or hides the card.
public final class SummaryConsumer implements Consumer<ArrayList<LoanDrawDown>> {
    public final SummaryActivity activity;

    public SummaryConsumer(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(ArrayList<LoanDrawDown> drawDowns) {
        // The same list object is refilled rather than replaced, and notifyDataSetChanged then
        // redraws every row. An empty result leaves the list empty.
        activity.drawdownItems.clear();
        activity.drawdownItems.addAll(drawDowns);
        activity.emiAdapter.notifyDataSetChanged();
    }
}
