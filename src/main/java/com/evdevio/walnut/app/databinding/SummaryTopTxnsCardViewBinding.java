/*
 * Gives typed access to the top-transactions card: its root LinearLayout, a map layout and
 * MapView, a card with a list and see-all text, and a second card, CTMShowMap. inflate builds the
 * tree and hands its root to bind. bind looks up the six children by id in a fixed order and
 * builds the binding only when every one is present; otherwise it throws, naming the first id it
 * could not find.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.google.android.gms.maps.MapView;

/**
 * View binding over layout/summary_top_txns_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryTopTxnsCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RelativeLayout ASLMapLayout;

    /**
     * A MapView shows nothing until its owner forwards lifecycle calls such as onCreate and
     * onResume to it; this binding only holds the reference.
     */
    @NonNull
    public final MapView ASLMapView;

    @NonNull
    public final CardView ASLTopTxnCV;

    @NonNull
    public final RecyclerView ASLTopTxnList;

    @NonNull
    public final TextView ASLTxnSeeAll;

    @NonNull
    public final CardView CTMShowMap;

    public SummaryTopTxnsCardViewBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout ASLMapLayout, @NonNull MapView ASLMapView, @NonNull CardView ASLTopTxnCV, @NonNull RecyclerView ASLTopTxnList, @NonNull TextView ASLTxnSeeAll, @NonNull CardView CTMShowMap) {
        this.rootView = rootView;
        this.ASLMapLayout = ASLMapLayout;
        this.ASLMapView = ASLMapView;
        this.ASLTopTxnCV = ASLTopTxnCV;
        this.ASLTopTxnList = ASLTopTxnList;
        this.ASLTxnSeeAll = ASLTxnSeeAll;
        this.CTMShowMap = CTMShowMap;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryTopTxnsCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root is inflated without container layout params and left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryTopTxnsCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false here even when parent is given, so parent only lends layout params; the
        // addView below does the attaching and needs a non-null parent.
        View root = inflater.inflate(R.layout.summary_top_txns_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryTopTxnsCardViewBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so that, after a break, it still holds the id that was not
        // found.
        missingId: {
            id = R.id.ASLMapLayout;
            RelativeLayout ASLMapLayout = ViewBindings.findChildViewById(rootView, id);
            if (ASLMapLayout == null) {
                break missingId;
            }

            id = R.id.ASLMapView;
            MapView ASLMapView = ViewBindings.findChildViewById(rootView, id);
            if (ASLMapView == null) {
                break missingId;
            }

            id = R.id.ASLTopTxnCV;
            CardView ASLTopTxnCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopTxnCV == null) {
                break missingId;
            }

            id = R.id.ASLTopTxnList;
            RecyclerView ASLTopTxnList = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopTxnList == null) {
                break missingId;
            }

            id = R.id.ASLTxnSeeAll;
            TextView ASLTxnSeeAll = ViewBindings.findChildViewById(rootView, id);
            if (ASLTxnSeeAll == null) {
                break missingId;
            }

            id = R.id.CTMShowMap;
            CardView CTMShowMap = ViewBindings.findChildViewById(rootView, id);
            if (CTMShowMap == null) {
                break missingId;
            }

            // The root is cast to LinearLayout; any other root type throws ClassCastException.
            return new SummaryTopTxnsCardViewBinding((LinearLayout) rootView, ASLMapLayout, ASLMapView, ASLTopTxnCV, ASLTopTxnList, ASLTxnSeeAll, CTMShowMap);
        }
        // The numeric id becomes a resource name for a readable message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
