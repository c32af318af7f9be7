/*
 * Handles taps on the category icon of an uncategorised row by opening that transaction's details.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

import com.evdevio.walnut.app.adapters.MerchantTxnAdapter;
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsActivity;

// A tap on an uncategorised spend's category icon opens the spend, where its category is picked.
public final class UncatCategoryListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public UncatCategoryListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof MerchantTxnAdapter.TxnViewHolder) {
            MerchantTxnAdapter.TxnViewHolder holder = (MerchantTxnAdapter.TxnViewHolder) v.getTag();
            // This uses the same intent and request code 4449 as a tap on the row itself, so the
            // result is handled exactly as for an ordinary spend.
            activity.startActivityForResult(PFMTransactionDetailsActivity.createIntent(activity, holder.txn.getUUID()), 4449);
        }
    }
}
