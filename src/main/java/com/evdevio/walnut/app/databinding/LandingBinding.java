/*
 * Binds R.layout.activity_pfm_feature_landing, a ConstraintLayout with snackBtnPrevious,
 * onboarding texts and an image, a divider, a bottom layout, cbAutoBackup and btnNext. inflate
 * builds the tree and passes its root to bind. bind requires ten child IDs to be present, checked
 * in a fixed order. The binding it returns exposes three of those views: snackBtnPrevious,
 * cbAutoBackup and btnNext.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/activity_pfm_feature_landing.xml, written by hand as the view-binding generator would write it.
 */
public final class LandingBinding implements ViewBinding {
    /**
     * Root returned by getRoot(). It is typed ConstraintLayout, so the cast in bind requires that
     * root type.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnNext;

    @NonNull
    public final CheckBox cbAutoBackup;

    @NonNull
    public final FrameLayout snackBtnPrevious;

    /**
     * Public, unlike the other bindings' constructors, so an instance can be built directly from
     * views a caller already holds, without the ID checks in bind.
     */
    public LandingBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnNext, @NonNull CheckBox cbAutoBackup, @NonNull FrameLayout snackBtnPrevious) {
        this.rootView = rootView;
        this.btnNext = btnNext;
        this.cbAutoBackup = cbAutoBackup;
        this.snackBtnPrevious = snackBtnPrevious;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LandingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with parent but attaching through addView keeps the returned root the inflated
     * ConstraintLayout, which bind casts. Attaching during inflate would return parent instead.
     */
    @NonNull
    public static LandingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_pfm_feature_landing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LandingBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Lookups run in this order, so the error names the first absent ID. For example, a
            // layout lacking both viewDivider and btnNext reports viewDivider.
            id = R.id.snackBtnPrevious;
            FrameLayout snackBtnPrevious = ViewBindings.findChildViewById(rootView, id);
            if (snackBtnPrevious == null) {
                break missingId;
            }
            // The views from here through llIntroScreenBottom must be present for bind to succeed,
            // just like the three passed to the constructor.
            id = R.id.tvOnBoardingScreenTitle;
            TextView tvOnBoardingScreenTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvOnBoardingScreenTitle == null) {
                break missingId;
            }
            id = R.id.ivIntroPhoneFrame;
            ImageView ivIntroPhoneFrame = ViewBindings.findChildViewById(rootView, id);
            if (ivIntroPhoneFrame == null) {
                break missingId;
            }
            id = R.id.tvIntroScreenNote1;
            TextView tvIntroScreenNote1 = ViewBindings.findChildViewById(rootView, id);
            if (tvIntroScreenNote1 == null) {
                break missingId;
            }
            id = R.id.tvIntroScreenNote2;
            TextView tvIntroScreenNote2 = ViewBindings.findChildViewById(rootView, id);
            if (tvIntroScreenNote2 == null) {
                break missingId;
            }
            id = R.id.tvIntroScreenNote3;
            TextView tvIntroScreenNote3 = ViewBindings.findChildViewById(rootView, id);
            if (tvIntroScreenNote3 == null) {
                break missingId;
            }
            id = R.id.viewDivider;
            View viewDivider = ViewBindings.findChildViewById(rootView, id);
            if (viewDivider == null) {
                break missingId;
            }
            id = R.id.llIntroScreenBottom;
            LinearLayout llIntroScreenBottom = ViewBindings.findChildViewById(rootView, id);
            if (llIntroScreenBottom == null) {
                break missingId;
            }
            id = R.id.cbAutoBackup;
            CheckBox cbAutoBackup = ViewBindings.findChildViewById(rootView, id);
            if (cbAutoBackup == null) {
                break missingId;
            }
            id = R.id.btnNext;
            Button btnNext = ViewBindings.findChildViewById(rootView, id);
            if (btnNext == null) {
                break missingId;
            }
            // Arguments follow the constructor's parameter order rather than lookup order: btnNext
            // comes before cbAutoBackup and snackBtnPrevious.
            return new LandingBinding((ConstraintLayout) rootView, btnNext, cbAutoBackup, snackBtnPrevious);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
