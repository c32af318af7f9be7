/*
 * Gives typed access to the onboarding screen's views: a pager with a tab indicator, a bottom
 * container, a status area with text, progress and cancel, a permission container, a buttons bar,
 * a retry button, an error image, and a nested binding for an included restore-profile layout.
 * Callers either use inflate, which inflates the layout and passes its root to bind, or call bind
 * on a tree that is already inflated. bind looks up fourteen required views in a fixed order and
 * stops at the first absent one with a NullPointerException that names its resource. Only when
 * every lookup succeeds does it construct the binding, so every public field is non-null on any
 * instance.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.views.ButtonsBar;
import com.evdevio.walnut.app.customviews.ErrorImageView;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding over layout/activity_pfm_onboarding.xml, written by hand as the view-binding generator would write it.
 */
public final class ActivityPfmOnboardingBinding implements ViewBinding {
    /**
     * This is the root of the inflated tree. It stays private and is reached through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * This is a binding object rather than a view. Reach the included layout's children through
     * it, not through the root.
     */
    @NonNull
    public final LayoutRestoreProfileBinding restoreProfile;

    @NonNull
    public final ViewPager pager;

    @NonNull
    public final ConstraintLayout bottomContainer;

    @NonNull
    public final FrameLayout previousContainer;

    @NonNull
    public final TabLayout indicator;

    @NonNull
    public final TextView nextText;

    @NonNull
    public final RelativeLayout statusContainer;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final ImageView cancelButton;

    @NonNull
    public final FrameLayout permissionContainer;

    /**
     * This field holds the ButtonsBar found under id splashSnackBar and is typed as that project
     * view, so the layout element must be of that class.
     */
    @NonNull
    public final ButtonsBar splashSnackBar;

    @NonNull
    public final Button retryButton;

    @NonNull
    public final ErrorImageView errorImageView;

    /**
     * The constructor is private, so instances come only from bind after all lookups have
     * succeeded. Each field is assigned once here and is final.
     */
    private ActivityPfmOnboardingBinding(@NonNull LinearLayout rootView, @NonNull LayoutRestoreProfileBinding restoreProfile, @NonNull ViewPager pager, @NonNull ConstraintLayout bottomContainer, @NonNull FrameLayout previousContainer, @NonNull TabLayout indicator, @NonNull TextView nextText, @NonNull RelativeLayout statusContainer, @NonNull TextView statusText, @NonNull ProgressBar progressBar, @NonNull ImageView cancelButton, @NonNull FrameLayout permissionContainer, @NonNull ButtonsBar splashSnackBar, @NonNull Button retryButton, @NonNull ErrorImageView errorImageView) {
        this.rootView = rootView;
        this.restoreProfile = restoreProfile;
        this.pager = pager;
        this.bottomContainer = bottomContainer;
        this.previousContainer = previousContainer;
        this.indicator = indicator;
        this.nextText = nextText;
        this.statusContainer = statusContainer;
        this.statusText = statusText;
        this.progressBar = progressBar;
        this.cancelButton = cancelButton;
        this.permissionContainer = permissionContainer;
        this.splashSnackBar = splashSnackBar;
        this.retryButton = retryButton;
        this.errorImageView = errorImageView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout root given to bind. This is the view to set as the activity's
        // content.
        return rootView;
    }

    @NonNull
    public static ActivityPfmOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPfmOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false on this call, so the inflater returns the layout root
        // itself and parent only contributes layout params. Attaching happens by hand below.
        View root = inflater.inflate(R.layout.activity_pfm_onboarding, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPfmOnboardingBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the id of the lookup in progress, so a break from this block leaves it
        // pointing at the view that was not found.
        missingId: {
            id = R.id.restoreProfile;
            View restoreProfileView = ViewBindings.findChildViewById(rootView, id);
            if (restoreProfileView == null) {
                break missingId;
            }
            // The included layout is bound as soon as its root is found, before pager and the
            // later views are checked. A failure inside LayoutRestoreProfileBinding.bind is
            // therefore thrown from there even if later views are also missing.
            LayoutRestoreProfileBinding restoreProfile = LayoutRestoreProfileBinding.bind(restoreProfileView);
            id = R.id.pager;
            ViewPager pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }
            id = R.id.bottomContainer;
            ConstraintLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
            if (bottomContainer == null) {
                break missingId;
            }
            id = R.id.previousContainer;
            FrameLayout previousContainer = ViewBindings.findChildViewById(rootView, id);
            if (previousContainer == null) {
                break missingId;
            }
            id = R.id.indicator;
            TabLayout indicator = ViewBindings.findChildViewById(rootView, id);
            if (indicator == null) {
                break missingId;
            }
            id = R.id.nextText;
            TextView nextText = ViewBindings.findChildViewById(rootView, id);
            if (nextText == null) {
                break missingId;
            }
            id = R.id.statusContainer;
            RelativeLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
            if (statusContainer == null) {
                break missingId;
            }
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.cancelButton;
            ImageView cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            id = R.id.permissionContainer;
            FrameLayout permissionContainer = ViewBindings.findChildViewById(rootView, id);
            if (permissionContainer == null) {
                break missingId;
            }
            id = R.id.splashSnackBar;
            ButtonsBar splashSnackBar = ViewBindings.findChildViewById(rootView, id);
            if (splashSnackBar == null) {
                break missingId;
            }
            id = R.id.retryButton;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }
            id = R.id.errorImageView;
            ErrorImageView errorImageView = ViewBindings.findChildViewById(rootView, id);
            if (errorImageView == null) {
                break missingId;
            }
            // The cast requires the root to be a LinearLayout. Any other root type fails with
            // ClassCastException here, after all lookups have passed.
            return new ActivityPfmOnboardingBinding((LinearLayout) rootView, restoreProfile, pager, bottomContainer, previousContainer, indicator, nextText, statusContainer, statusText, progressBar, cancelButton, permissionContainer, splashSnackBar, retryButton, errorImageView);
        }
        // Example: if pager is absent, restoreProfile is found and bound first. id becomes
        // R.id.pager, the lookup returns null, and the message ends with a name of the form
        // package:id/pager.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
