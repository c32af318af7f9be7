/*
 * Sets canZeroAmount to false before dismissing the link-amount dialog, so the activity's flag
 * records the cancel when it is next read.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

import com.evdevio.walnut.app.components.Statement;

// The link-amount dialog's cancel button: closes it; the bill stays unpaid with no amount.
public final class ScreenLifecycleListener implements View.OnClickListener {
    public final SummaryActivity activity;
    public final Statement statement;

    public ScreenLifecycleListener(SummaryActivity activity, Statement statement) {
        this.activity = activity;
        this.statement = statement;
    }

    @Override
    public void onClick(View v) {
        activity.canZeroAmount = Boolean.FALSE;
        activity.dialog.dismiss();
    }
}
