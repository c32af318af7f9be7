package com.evdevio.walnut.app.pfm;

import android.content.DialogInterface;
import android.view.View;

/**
 * Enables the row's button again once its dialog is gone, however it closed.
 */
public final class NotRecurringDialogListener implements DialogInterface.OnDismissListener {
    private final View view;

    public NotRecurringDialogListener(View view) {
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        view.setEnabled(true);
    }
}
