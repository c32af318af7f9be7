package com.evdevio.walnut.app.pfm;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * An {@link android.view.View.OnClickListener} implementation that dismisses a given dialog.
 */
public final class DismissClickListener implements View.OnClickListener {
    /**
     * Dialog dismissed on click.
     */
    public final AlertDialog dialog;


    public DismissClickListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        // A null dialog makes each click a no-op.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
