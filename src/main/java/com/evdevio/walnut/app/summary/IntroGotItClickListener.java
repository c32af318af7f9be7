/*
 * Dismisses the intro dialog if one exists; a tap while it is null does nothing. Dismissing fires
 * the dialog's dismiss listener.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

// Closes the summary's intro dialog.
public final class IntroGotItClickListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public IntroGotItClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.introDialog != null) {
            activity.introDialog.dismiss();
        }
    }
}
