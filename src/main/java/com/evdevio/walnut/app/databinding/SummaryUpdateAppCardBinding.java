/*
 * Gives typed access to the update-app card: its root LinearLayout, a card and an inner
 * LinearLayout. inflate builds the tree and passes the root to bind, which finds both children by
 * id and throws, naming the first one absent, when either is missing.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/summary_update_app_card.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryUpdateAppCardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CardView ASLUpdateAppCV;

    @NonNull
    public final LinearLayout ASLUpdateAppLL;

    /**
     * Public, so a binding can be made from views already in hand, without bind's checks.
     */
    public SummaryUpdateAppCardBinding(@NonNull LinearLayout rootView, @NonNull CardView ASLUpdateAppCV, @NonNull LinearLayout ASLUpdateAppLL) {
        this.rootView = rootView;
        this.ASLUpdateAppCV = ASLUpdateAppCV;
        this.ASLUpdateAppLL = ASLUpdateAppLL;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryUpdateAppCardBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the root is not attached and gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryUpdateAppCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach; with attachToParent true the root is added below, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.summary_update_app_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryUpdateAppCardBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the id of the lookup in progress, so a break leaves it naming the
        // missing view.
        missingId: {
            id = R.id.ASLUpdateAppCV;
            CardView ASLUpdateAppCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLUpdateAppCV == null) {
                break missingId;
            }

            id = R.id.ASLUpdateAppLL;
            LinearLayout ASLUpdateAppLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLUpdateAppLL == null) {
                break missingId;
            }

            // A root of any type other than LinearLayout throws ClassCastException here.
            return new SummaryUpdateAppCardBinding((LinearLayout) rootView, ASLUpdateAppCV, ASLUpdateAppLL);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
