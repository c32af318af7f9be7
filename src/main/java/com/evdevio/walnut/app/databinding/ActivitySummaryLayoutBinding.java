/*
 * Gives typed access to the summary screen's views: an avatar image, a scroll container, a spends
 * header layout and text, a container for summary cards, duration and this-month texts, a toolbar,
 * a top view and a transaction-total text. inflate inflates the layout and passes its root to
 * bind. bind looks up the ten required views in a fixed order and throws NullPointerException
 * naming the first absent one. Only after all ten succeed does it construct the binding. The
 * constructor is public, so an instance can also be built directly from views the caller already
 * holds.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/activity_summary_layout.xml, written by hand as the view-binding generator would write it.
 */
public final class ActivitySummaryLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Fields keep the ASL-prefixed names of their view ids exactly, because bind looks up each one
     * under the id of the same name.
     */
    @NonNull
    public final ImageView ASLAvatarIV;

    /**
     * This is a plain ScrollView from the framework widgets, so the layout element must be that
     * class or a subclass of it.
     */
    @NonNull
    public final ScrollView ASLScrollView;

    @NonNull
    public final LinearLayout ASLSpendsHeaderLL;

    @NonNull
    public final TextView ASLSpendsHeaderTV;

    /**
     * This field holds a reference to a LinearLayout that is looked up like the other views. Its
     * contents are not bound here.
     */
    @NonNull
    public final LinearLayout ASLSummaryCardsContainerLL;

    @NonNull
    public final TextView ASLSummaryHeaderDurationTV;

    @NonNull
    public final TextView ASLThisMonthTV;

    /**
     * This is the AppCompat Toolbar, so the layout must use that class for the lookup result to
     * match.
     */
    @NonNull
    public final Toolbar ASLToolbar;

    /**
     * This field is typed as a plain View, so any view class with this id is accepted.
     */
    @NonNull
    public final View ASLTopView;

    @NonNull
    public final TextView ASLTransactionTotalTV;

    /**
     * This constructor is public, unlike bind's other path, so callers may pass views directly.
     * Nothing here checks the arguments, which rely only on the NonNull annotations.
     */
    public ActivitySummaryLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView ASLAvatarIV, @NonNull ScrollView ASLScrollView, @NonNull LinearLayout ASLSpendsHeaderLL, @NonNull TextView ASLSpendsHeaderTV, @NonNull LinearLayout ASLSummaryCardsContainerLL, @NonNull TextView ASLSummaryHeaderDurationTV, @NonNull TextView ASLThisMonthTV, @NonNull Toolbar ASLToolbar, @NonNull View ASLTopView, @NonNull TextView ASLTransactionTotalTV) {
        this.rootView = rootView;
        this.ASLAvatarIV = ASLAvatarIV;
        this.ASLScrollView = ASLScrollView;
        this.ASLSpendsHeaderLL = ASLSpendsHeaderLL;
        this.ASLSpendsHeaderTV = ASLSpendsHeaderTV;
        this.ASLSummaryCardsContainerLL = ASLSummaryCardsContainerLL;
        this.ASLSummaryHeaderDurationTV = ASLSummaryHeaderDurationTV;
        this.ASLThisMonthTV = ASLThisMonthTV;
        this.ASLToolbar = ASLToolbar;
        this.ASLTopView = ASLTopView;
        this.ASLTransactionTotalTV = ASLTransactionTotalTV;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout root given to bind or to the constructor. This is the view to
        // use as content.
        return rootView;
    }

    @NonNull
    public static ActivitySummaryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySummaryLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is false on this call so the inflater returns the layout root rather than
        // parent. parent is used only for layout params.
        View root = inflater.inflate(R.layout.activity_summary_layout, parent, false);
        if (attachToParent) {
            // Calling with attachToParent true and a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySummaryLayoutBinding bind(@NonNull View rootView) {
        int id;
        // id holds the id of the current lookup, so breaking out on a null result leaves it naming
        // the missing view. Earlier lookups win when several are absent.
        missingId: {
            id = R.id.ASLAvatarIV;
            ImageView ASLAvatarIV = ViewBindings.findChildViewById(rootView, id);
            if (ASLAvatarIV == null) {
                break missingId;
            }

            id = R.id.ASLScrollView;
            ScrollView ASLScrollView = ViewBindings.findChildViewById(rootView, id);
            if (ASLScrollView == null) {
                break missingId;
            }

            id = R.id.ASLSpendsHeaderLL;
            LinearLayout ASLSpendsHeaderLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLSpendsHeaderLL == null) {
                break missingId;
            }

            id = R.id.ASLSpendsHeaderTV;
            TextView ASLSpendsHeaderTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLSpendsHeaderTV == null) {
                break missingId;
            }

            id = R.id.ASLSummaryCardsContainerLL;
            LinearLayout ASLSummaryCardsContainerLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLSummaryCardsContainerLL == null) {
                break missingId;
            }

            id = R.id.ASLSummaryHeaderDurationTV;
            TextView ASLSummaryHeaderDurationTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLSummaryHeaderDurationTV == null) {
                break missingId;
            }

            id = R.id.ASLThisMonthTV;
            TextView ASLThisMonthTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLThisMonthTV == null) {
                break missingId;
            }

            id = R.id.ASLToolbar;
            Toolbar ASLToolbar = ViewBindings.findChildViewById(rootView, id);
            if (ASLToolbar == null) {
                break missingId;
            }

            id = R.id.ASLTopView;
            View ASLTopView = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopView == null) {
                break missingId;
            }

            id = R.id.ASLTransactionTotalTV;
            TextView ASLTransactionTotalTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTransactionTotalTV == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root. Any other type throws ClassCastException
            // here, after all ten lookups have passed.
            return new ActivitySummaryLayoutBinding((LinearLayout) rootView, ASLAvatarIV, ASLScrollView, ASLSpendsHeaderLL, ASLSpendsHeaderTV, ASLSummaryCardsContainerLL, ASLSummaryHeaderDurationTV, ASLThisMonthTV, ASLToolbar, ASLTopView, ASLTransactionTotalTV);
        }
        // Example: if ASLToolbar is absent, the seven lookups before it succeed, id becomes
        // R.id.ASLToolbar, and the message ends with package:id/ASLToolbar.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
