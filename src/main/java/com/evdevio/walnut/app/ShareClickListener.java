package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;
import androidx.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.evdevio.walnut.app.pfm.PFMOnboardingActivity;

/**
 * The landing's continue button: keeps the auto-backup choice when the landing offered it, and
 * starts the PFM setup, whose successful end closes the landing too (request 4582).
 */
public final class ShareClickListener implements View.OnClickListener {
    private final Activity activity;
    private final int mode;
    private final View autoBackupView;

    /**
     * @param mode the landing's mode; {@link PfmFeatureLandingActivity#DEFAULT_MODE} is the only one
     */
    public ShareClickListener(Activity activity, int mode, View autoBackupView) {
        this.activity = activity;
        this.mode = mode;
        this.autoBackupView = autoBackupView;
    }

    @Override
    public void onClick(View view) {
        if (autoBackupView.getVisibility() == View.VISIBLE) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(activity.getString(R.string.pref_auto_backup), ((CheckBox) autoBackupView).isChecked())
                    .apply();
        }
        activity.startActivityForResult(new Intent(activity, PFMOnboardingActivity.class), 4582);
    }
}
