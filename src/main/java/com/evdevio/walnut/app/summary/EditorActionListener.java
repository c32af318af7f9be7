/*
 * Listens on the amount field of the link-amount dialog and treats the keyboard's Done action as
 * confirming payment of its statement.
 */
package com.evdevio.walnut.app.summary;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evdevio.walnut.app.components.Statement;

// Done on the link-amount dialog's keyboard records the payment, as the link button does.
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final SummaryActivity activity;
    public final Statement statement;

    public EditorActionListener(SummaryActivity activity, Statement statement) {
        this.activity = activity;
        this.statement = statement;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.markStatementPaid(statement);
            // Returning true marks the action as handled, so the keyboard's default Done behaviour
            // does not also run. Any other action returns false and gets the default behaviour.
            return true;
        }
        return false;
    }
}
