/*
 * Handles a long press by passing the view to the statement click listener.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

// A long press on a spend of the summary's lists shows the SMS it was read from, as the
// statement listener does for a transaction row.
public final class TxnActionListener implements View.OnLongClickListener {
    public final SummaryActivity activity;

    public TxnActionListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.statementClickListener.onClick(v);
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
