/*
 * Takes the tapped row's view holder from its tag and opens that transaction's details by its
 * UUID.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsActivity;

// Opens a tapped credit of the summary in the transaction screen.
public final class CreditTxnClickListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public CreditTxnClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Views whose tag is not a transaction holder, including a null tag, are ignored.
        if (v.getTag() instanceof MerchantTxnAdapter.TxnViewHolder) {
            MerchantTxnAdapter.TxnViewHolder holder = (MerchantTxnAdapter.TxnViewHolder) v.getTag();
            // 4601 differs from the 4449 used for spends, so the result handler can tell a
            // returning credit from a spend.
            activity.startActivityForResult(PFMTransactionDetailsActivity.createIntent(activity, holder.txn.getUUID()), 4601);
        }
    }
}
