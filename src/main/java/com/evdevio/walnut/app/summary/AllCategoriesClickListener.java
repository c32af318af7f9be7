/*
 * Builds the transaction list's intent from the summary's current start and end times and the
 * period's label, then sets its default tab before launching it.
 */
package com.evdevio.walnut.app.summary;

import android.content.Intent;
import android.view.View;

import com.evdevio.walnut.app.TxnListActivity;

// Opens the period's spends on their categories tab.
public final class AllCategoriesClickListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public AllCategoriesClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = TxnListActivity.launchIntent(activity, -1, activity.startCalendar.getTimeInMillis(),
                activity.endCalendar.getTimeInMillis(), "All Transactions", SummaryActivity.getDateRangeLabel(activity), 1);
        // Request code 4448 is what the summary's onActivityResult receives when the list closes.
        activity.startActivityForResult(TxnListActivity.setDefaultTabPosition(intent, 1), 4448);
    }
}
