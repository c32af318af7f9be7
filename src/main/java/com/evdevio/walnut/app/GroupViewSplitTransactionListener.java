/*
 * Reacts to the server's reply after a split transaction is sent from the group view screen. On
 * status 0 it reloads the group's transactions. On failure it hides any Snackbar being shown. For
 * split types 13 or 8 whose updated-on time is zero, it rolls the local change back: the source
 * transaction is unmarked as split, the split row is deleted and the list is reloaded. The
 * bundle's error string is shown only when no rollback happened.
 */
package com.evdevio.walnut.app;

import android.os.Bundle;
import android.support.design.widget.Snackbar;

import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Transaction;

class GroupViewSplitTransactionListener extends SplitApi.OnCompleteListenerHelper {
    final GroupViewActivity activity;
    final SplitTransaction splitTxn;

    GroupViewSplitTransactionListener(
            GroupViewActivity activity, SplitTransaction splitTxn) {
        super();
        this.activity = activity;
        this.splitTxn = splitTxn;
    }

    @Override
    public void OnComplete(int status, Bundle b) {
        // A closing activity gets no update, so its views and database are not touched.
        if(activity.isFinishing()){
            return;
        }

        if(status == 0) {
            activity.getGroupTransactions(this.activity.mGroup);
        } else {
            if (activity.mSnackbar != null && activity.mSnackbar.isShown()) {
                activity.mSnackbar.dismiss();
            }

            boolean markTxnNull = false;
            if(splitTxn.getType() == 13 ||
                    splitTxn.getType() == 8) {
                if(splitTxn.getUpdatedOnDate().getTime() == 0) {
                    Transaction t = activity.mDBHelper.getTransactionByUUID(splitTxn.getTxnUUID());
                    if (t != null) {
                        t.setIsTxnSplit(false);
                        activity.mDBHelper.updateTransactionDetails(t);
                        activity.mDBHelper.deleteSplitTransactionByUUID(splitTxn.getUUID());
                        activity.reloadTransactions();

                        markTxnNull = true;
                    }
                }
            }

            if (b != null && !markTxnNull) {
                String error = b.getString("ErrorString");
                Snackbar.make(activity.mTxnList, error, Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
