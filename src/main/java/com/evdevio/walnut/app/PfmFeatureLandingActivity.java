package com.evdevio.walnut.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.evdevio.walnut.app.permissions.PermissionUtils;

import com.evdevio.walnut.app.databinding.LandingBinding;
import com.evdevio.walnut.app.utility.AppLogger;
import com.evdevio.walnut.app.analytics.EventsManager;
import com.evdevio.walnut.app.base.BaseActivity;

/**
 * Landing screen that builds its view binding by hand and wires the continue and back controls.
 */
public class PfmFeatureLandingActivity extends BaseActivity{

    public static final int DEFAULT_MODE = 0;

    public FirebaseAnalytics pfmHelper;
    public SharedPreferences preferences;
    public EventsManager analyticsTracker;
    public LandingBinding binding;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("PfmFeatureLandingAct", "---------- onCreate -----------");

        // Inflated without a parent and not attached; setContentView attaches the root later.
        View root = LayoutInflater.from(this).inflate(R.layout.activity_pfm_feature_landing, null, false);
        // Every required view must exist; the first missing one is reported below.
        int missingId = R.id.btnNext;
        bindViews:
        {
            Button btnNext = ViewBindings.findChildViewById(root, missingId);
            if (btnNext == null) break bindViews;
            missingId = R.id.cbAutoBackup;
            CheckBox cbAutoBackup = ViewBindings.findChildViewById(root, missingId);
            if (cbAutoBackup == null) break bindViews;
            // The layout root must be a ConstraintLayout; any other root type fails this cast with
            // ClassCastException.
            ConstraintLayout rootLayout = (ConstraintLayout) root;
            // The views from here on are only checked for presence; the binding does not keep
            // them.
            missingId = R.id.ivIntroPhoneFrame;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;
            missingId = R.id.llIntroScreenBottom;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;
            missingId = R.id.snackBtnPrevious;
            FrameLayout snackBtnPrevious = ViewBindings.findChildViewById(root, missingId);
            if (snackBtnPrevious == null) break bindViews;
            missingId = R.id.tvIntroScreenNote1;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;
            missingId = R.id.tvIntroScreenNote2;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;
            missingId = R.id.tvIntroScreenNote3;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;
            missingId = R.id.tvOnBoardingScreenTitle;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;
            missingId = R.id.viewDivider;
            if (ViewBindings.findChildViewById(root, missingId) == null) break bindViews;

            binding = new LandingBinding(rootLayout, btnNext, cbAutoBackup, snackBtnPrevious);
            setContentView(rootLayout);
            View autoBackupView = binding.cbAutoBackup;
            boolean showAutoBackup = false;
            // The checkbox shows only when both the main and the secondary permissions are
            // missing.
            if (!PermissionUtils.hasPermissions(this)) {
                if (!PermissionUtils.hasSecondaryPermissions()) showAutoBackup = true;
            }
            if (showAutoBackup) {
                autoBackupView.setVisibility(View.VISIBLE);
            } else {
                autoBackupView.setVisibility(View.GONE);
            }

            final View layoutContinue = binding.btnNext;
            binding.snackBtnPrevious.setOnClickListener(new ContinueClickListener(DEFAULT_MODE, this));
            layoutContinue.setOnClickListener(new ShareClickListener(this, DEFAULT_MODE, autoBackupView));
            // Returning here skips the throw below; only a break out of the block reaches it.
            return;
        }
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request code passes OK back and closes the screen; any other
        // result leaves it open.
        if(requestCode == 4582
                && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
