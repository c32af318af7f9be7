/*
 * Binds the summary_rate_app_card_view layout: a LinearLayout root with a CardView and two
 * TextViews, ASLRateNowBtn and ASLRateShareBtn. inflate produces the view tree and bind finds the
 * three children by id. The binding exposes them as final fields alongside getRoot.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/summary_rate_app_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryRateAppCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CardView ASLRateAppCV;

    /**
     * Declared as TextView. The lookup casts to TextView, so any TextView subclass at this id,
     * Button included, binds here.
     */
    @NonNull
    public final TextView ASLRateNowBtn;

    @NonNull
    public final TextView ASLRateShareBtn;

    /**
     * Takes the views in field order. bind is the path that checks them for null before calling
     * it.
     */
    public SummaryRateAppCardViewBinding(@NonNull LinearLayout rootView, @NonNull CardView ASLRateAppCV, @NonNull TextView ASLRateNowBtn, @NonNull TextView ASLRateShareBtn) {
        this.rootView = rootView;
        this.ASLRateAppCV = ASLRateAppCV;
        this.ASLRateNowBtn = ASLRateNowBtn;
        this.ASLRateShareBtn = ASLRateShareBtn;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryRateAppCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryRateAppCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated without attaching so that the inflater returns it and not parent.
        // Attaching, if asked, is a separate addView.
        View root = inflater.inflate(R.layout.summary_rate_app_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryRateAppCardViewBinding bind(@NonNull View rootView) {
        int id;
        // Lookups stop at the first missing id. A layout lacking both ASLRateNowBtn and
        // ASLRateShareBtn therefore reports only ASLRateNowBtn.
        missingId: {
            id = R.id.ASLRateAppCV;
            CardView ASLRateAppCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLRateAppCV == null) {
                break missingId;
            }

            id = R.id.ASLRateNowBtn;
            TextView ASLRateNowBtn = ViewBindings.findChildViewById(rootView, id);
            if (ASLRateNowBtn == null) {
                break missingId;
            }

            id = R.id.ASLRateShareBtn;
            TextView ASLRateShareBtn = ViewBindings.findChildViewById(rootView, id);
            if (ASLRateShareBtn == null) {
                break missingId;
            }

            return new SummaryRateAppCardViewBinding((LinearLayout) rootView, ASLRateAppCV, ASLRateNowBtn, ASLRateShareBtn);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
