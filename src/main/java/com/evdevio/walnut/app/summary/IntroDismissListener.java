/*
 * When the summary's intro dialog is dismissed, records that it should not be shown again for the
 * current view mode.
 */
package com.evdevio.walnut.app.summary;

import android.content.DialogInterface;
import android.content.SharedPreferences;

// Once the intro dialog is closed it is not shown again for this kind of summary.
public final class IntroDismissListener implements DialogInterface.OnDismissListener {
    public final SummaryActivity activity;
    public final SharedPreferences prefs;

    public IntroDismissListener(SummaryActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any mode other than DAILY_SUMMARY writes the weekly key. Closing by back or by an
        // outside tap also counts, since a dismiss listener fires however the dialog closes.
        String key = activity.viewMode == SummaryActivity.DAILY_SUMMARY
                ? "Pref-ShowDailySummaryIntroDialog" : "Pref-ShowWeeklySummaryIntroDialog";
        prefs.edit().putBoolean(key, false).apply();
    }
}
