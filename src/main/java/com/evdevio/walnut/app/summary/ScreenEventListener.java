/*
 * Only dismisses the link-amount dialog. Unlike the cancel button, it leaves canZeroAmount as it
 * is.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

// The link-amount dialog's close button.
public final class ScreenEventListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public ScreenEventListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
