package com.evdevio.walnut.app.groups;

import android.os.Bundle;

import com.evdevio.walnut.app.api.ApiClient;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Transaction;
import com.google.android.material.snackbar.Snackbar;

/**
 * Server reply for a split request. Success reloads the group. On failure, a split of type 8 or 13
 * whose updated-on time is 0 is rolled back, with no error shown: its source transaction is marked
 * not split, the split row is deleted and the list redrawn. Otherwise the bundle's ErrorString is
 * shown.
 */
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
        // Nothing is touched once the activity is finishing.
        if (!activity.isFinishing()) {
            if (status == 0) {
                activity.loadGroupTransactions(activity.group);
            } else {
                if (activity.snackbar != null && activity.snackbar.h())
                    activity.snackbar.b(Snackbar.Callback.DISMISS_EVENT_MANUAL);

                boolean showError = true;
                if (transaction.getType() == 13
                        || transaction.getType() == 8) {
                    if (transaction.getUpdatedOnDate().getTime() == 0) {
                        Transaction m = activity.database.getTransactionByUUID(transaction.getTxnUUID());
                        if (m != null) {
                            m.setIsTxnSplit(false);
                            activity.database.updateTransaction(m);
                            activity.database.deleteSplitTransaction(transaction.getUUID());
                            activity.refreshTransactionList();
                            showError = false;
                        }
                    }
                }

                if (bundle != null && showError) {
                    String errorMsg = bundle.getString("ErrorString");
                    Snackbar snackbar = Snackbar.make(activity.recyclerView, errorMsg, Snackbar.LENGTH_SHORT);
                    snackbar.m();
                }
            }
        }
    }
}
