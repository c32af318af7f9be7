package com.evdevio.walnut.app.pfm;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Confirms that the selected spend is not recurring: its recurring account stops being one, the
 * caller is told that recurring data changed, and the list is read again.
 */
public final class ConfirmRecurringListener implements DialogInterface.OnClickListener {
    private final RecurringSpendsActivity activity;

    public ConfirmRecurringListener(RecurringSpendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.database.updateRecursionFlag(0, activity.selectedTransaction.getRecursionAccountUUID());
        activity.setResult(Activity.RESULT_OK);
        activity.loadRecurringSpends();
    }
}
