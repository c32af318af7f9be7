/*
 * Handles the answer to the link-to-bill dialog. On yes, it remembers the statement and opens
 * transaction selection.
 */
package com.evdevio.walnut.app.summary;

import android.content.Intent;

import com.evdevio.walnut.app.SelectTxnActivity;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.utility.TextUtils2;

// Answer to "link a transaction to this bill?": yes picks the paying transaction, which comes back
// under request code 4604 and is linked to the statement.
public final class DialogCallback implements TextUtils2.Result {
    public final SummaryActivity activity;
    public final Statement statement;

    public DialogCallback(SummaryActivity activity, Statement statement) {
        this.activity = activity;
        this.statement = statement;
    }

    @Override
    public void onResult(int which) {
        // Any answer other than 1 does nothing.
        if (which == 1) {
            // This is set before the launch, so the result that comes back can be matched to this
            // statement.
            activity.pendingStatement = statement;
            activity.startActivityForResult(new Intent(activity, SelectTxnActivity.class), 4604);
        }
    }
}
