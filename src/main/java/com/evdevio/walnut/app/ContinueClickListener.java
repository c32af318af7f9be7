/*
 * Handles a click by calling finish on the activity handed to the constructor, whatever view was
 * clicked.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.view.View;

/**
 * The landing's back control: leaves the landing without setting PFM up.
 */
public final class ContinueClickListener implements View.OnClickListener {
    private final int mode;
    private final Activity activity;

    /**
     * @param mode the landing's mode; {@link PfmFeatureLandingActivity#DEFAULT_MODE} is the only one
     */
    public ContinueClickListener(int mode, Activity activity) {
        this.mode = mode;
        // The listener keeps a strong reference to this activity for as long as the listener
        // itself lives.
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
