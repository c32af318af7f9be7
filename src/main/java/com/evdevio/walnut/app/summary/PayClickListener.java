/*
 * Records payment of the statement it was built with. This is the same call that the amount
 * field's Done action makes, so both paths end the same way.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

import com.evdevio.walnut.app.components.Statement;

// The link-amount dialog's link button: records the payment of the bill.
public final class PayClickListener implements View.OnClickListener {
    public final SummaryActivity activity;
    public final Statement statement;

    public PayClickListener(SummaryActivity activity, Statement statement) {
        this.activity = activity;
        this.statement = statement;
    }

    @Override
    public void onClick(View v) {
        activity.markStatementPaid(statement);
    }
}
