/*
 * Fades the activity's rating card to transparent over 300 ms when clicked, leaving the follow-up
 * to a RateAppAnimatorListener that holds this listener.
 */
package com.evdevio.walnut.app.summary;

import android.view.View;

// For dismissing the rating card
public final class DismissRateClickListener implements View.OnClickListener {
    public final SummaryActivity activity;

    public DismissRateClickListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.rateAppCard.animate().setListener(new RateAppAnimatorListener(DismissRateClickListener.this)).alpha(0F).setDuration(300);
    }
}
