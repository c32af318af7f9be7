/*
 * Gives typed access to the uncategorised-transactions card: its root LinearLayout, a card, a
 * see-all text view and a list. inflate creates the tree and passes its root to bind. bind checks
 * the card, the text and the list by id in that order and returns a binding only when all are
 * found; otherwise it throws, naming the missing one.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/summary_uncat_txns_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryUncatTxnsCardViewBinding implements ViewBinding {
    /**
     * The view getRoot hands back; bind casts the given root to this type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CardView ASLUnCategorisedTxnCV;

    @NonNull
    public final TextView ASLUncatTxnSeeAll;

    @NonNull
    public final RecyclerView ASLUncategorisedTxnList;

    public SummaryUncatTxnsCardViewBinding(@NonNull LinearLayout rootView, @NonNull CardView ASLUnCategorisedTxnCV, @NonNull TextView ASLUncatTxnSeeAll, @NonNull RecyclerView ASLUncategorisedTxnList) {
        this.rootView = rootView;
        this.ASLUnCategorisedTxnCV = ASLUnCategorisedTxnCV;
        this.ASLUncatTxnSeeAll = ASLUncatTxnSeeAll;
        this.ASLUncategorisedTxnList = ASLUncategorisedTxnList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryUncatTxnsCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no container, so the root keeps no container layout params and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryUncatTxnsCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching; attachToParent true then needs a
        // non-null parent for the addView below.
        View root = inflater.inflate(R.layout.summary_uncat_txns_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryUncatTxnsCardViewBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets any failed lookup skip the return, leaving id set to the view
        // that was not found.
        missingId: {
            id = R.id.ASLUnCategorisedTxnCV;
            CardView ASLUnCategorisedTxnCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLUnCategorisedTxnCV == null) {
                break missingId;
            }

            id = R.id.ASLUncatTxnSeeAll;
            TextView ASLUncatTxnSeeAll = ViewBindings.findChildViewById(rootView, id);
            if (ASLUncatTxnSeeAll == null) {
                break missingId;
            }

            id = R.id.ASLUncategorisedTxnList;
            RecyclerView ASLUncategorisedTxnList = ViewBindings.findChildViewById(rootView, id);
            if (ASLUncategorisedTxnList == null) {
                break missingId;
            }

            // Throws ClassCastException when the root is not a LinearLayout.
            return new SummaryUncatTxnsCardViewBinding((LinearLayout) rootView, ASLUnCategorisedTxnCV, ASLUncatTxnSeeAll, ASLUncategorisedTxnList);
        }
        // Converts the missing id to its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
