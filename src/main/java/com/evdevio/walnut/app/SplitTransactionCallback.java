/*
 * Handles the server reply after a split transaction is sent from the group screen. Success
 * reloads the group's transactions. Failure either rolls back a locally created split or shows the
 * error text from the reply.
 */
package com.evdevio.walnut.app;

import android.os.Bundle;
import android.support.design.widget.Snackbar;

import com.evdevio.walnut.app.api.ApiClient;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.database.WalnutDatabase;

public final class SplitTransactionCallback extends ApiClient.ApiCallback {
    public final GroupViewActivity activity;
    public final SplitTransaction transaction;

    public SplitTransactionCallback(GroupViewActivity activity,
                         SplitTransaction transaction) {
        this.activity = activity;
        this.transaction = transaction;
    }

    @Override
    public final void onComplete(int status, Bundle bundle) {
        // Does nothing once the activity is finishing, so no views of a closing screen are
        // touched.
        if (!activity.isFinishing()) {
            if (status == 0) {
                activity.getGroupTransactions(activity.mGroup);
            } else {
                if (activity.mSnackbar != null && activity.mSnackbar.isShown())
                    activity.mSnackbar.dismiss();

                boolean showError = true;
                // For a split of type 13 or 8 whose update time is zero, the linked Transaction is
                // marked unsplit, the local split row is deleted and the list is reloaded; in that
                // case no error message is shown.
                if (transaction.getType() == 13
                        || transaction.getType() == 8) {
                    if (transaction.getUpdatedOnDate().getTime() == 0) {
                        WalnutDatabase database = WalnutDatabase.getInstance(activity);
                        Transaction m = database.getTransactionByUUID(transaction.getTxnUUID());
                        if (m != null) {
                            m.setIsTxnSplit(false);
                            database.updateTransaction(m);
                            database.deleteSplitTransactionByUUID(transaction.getUUID());
                            activity.reloadTransactions();
                            showError = false;
                        }
                    }
                }

                // The message comes from the ErrorString key and is shown briefly over the
                // transaction list.
                if (bundle != null && showError) {
                    String errorMsg = bundle.getString("ErrorString");
                    Snackbar snackbar = Snackbar.make(activity.mTxnList, errorMsg, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        }
    }
}
