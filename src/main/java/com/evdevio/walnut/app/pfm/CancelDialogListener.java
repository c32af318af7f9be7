package com.evdevio.walnut.app.pfm;

import android.content.DialogInterface;

/**
 * Closes the dialog and changes nothing.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
