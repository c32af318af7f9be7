/*
 * Gives typed access to the total-spends card: its root LinearLayout, the add-cash-expense layout,
 * an arrow image, a container layout for the spends graph, two text views and a card. Callers
 * either inflate the layout, which routes through bind, or bind an existing tree. bind resolves
 * the six children by id, one after another, and either returns a complete binding or throws for
 * the first id it cannot find.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/summary_total_spends_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryTotalSpendsCardViewBinding implements ViewBinding {
    /**
     * Returned by getRoot; all six public fields are descendants of it, found by bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout ASLAddCashExpense;

    @NonNull
    public final ImageView ASLArrowIV;

    @NonNull
    public final LinearLayout ASLSpendsGraphContainerLL;

    @NonNull
    public final TextView ASLSummaryDurationTV;

    @NonNull
    public final TextView ASLTotalDiffTV;

    @NonNull
    public final CardView ASLTotalSpendsCV;

    /**
     * Public, so callers can also build a binding from views they already hold, with none of
     * bind's lookups or checks.
     */
    public SummaryTotalSpendsCardViewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout ASLAddCashExpense, @NonNull ImageView ASLArrowIV, @NonNull LinearLayout ASLSpendsGraphContainerLL, @NonNull TextView ASLSummaryDurationTV, @NonNull TextView ASLTotalDiffTV, @NonNull CardView ASLTotalSpendsCV) {
        this.rootView = rootView;
        this.ASLAddCashExpense = ASLAddCashExpense;
        this.ASLArrowIV = ASLArrowIV;
        this.ASLSpendsGraphContainerLL = ASLSpendsGraphContainerLL;
        this.ASLSummaryDurationTV = ASLSummaryDurationTV;
        this.ASLTotalDiffTV = ASLTotalDiffTV;
        this.ASLTotalSpendsCV = ASLTotalSpendsCV;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryTotalSpendsCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form, with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryTotalSpendsCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches. A given parent only shapes the root's layout params, and
        // with attachToParent true the code adds the root itself, which needs a non-null parent.
        View root = inflater.inflate(R.layout.summary_total_spends_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryTotalSpendsCardViewBinding bind(@NonNull View rootView) {
        int id;
        // Every null result breaks to the code after this block. At that point id is the one whose
        // lookup failed, because each id is stored right before its lookup.
        missingId: {
            id = R.id.ASLAddCashExpense;
            LinearLayout ASLAddCashExpense = ViewBindings.findChildViewById(rootView, id);
            if (ASLAddCashExpense == null) {
                break missingId;
            }

            id = R.id.ASLArrowIV;
            ImageView ASLArrowIV = ViewBindings.findChildViewById(rootView, id);
            if (ASLArrowIV == null) {
                break missingId;
            }

            id = R.id.ASLSpendsGraphContainerLL;
            LinearLayout ASLSpendsGraphContainerLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLSpendsGraphContainerLL == null) {
                break missingId;
            }

            id = R.id.ASLSummaryDurationTV;
            TextView ASLSummaryDurationTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLSummaryDurationTV == null) {
                break missingId;
            }

            id = R.id.ASLTotalDiffTV;
            TextView ASLTotalDiffTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTotalDiffTV == null) {
                break missingId;
            }

            id = R.id.ASLTotalSpendsCV;
            CardView ASLTotalSpendsCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTotalSpendsCV == null) {
                break missingId;
            }

            // Casting to LinearLayout throws ClassCastException if the layout's root is another
            // view type.
            return new SummaryTotalSpendsCardViewBinding((LinearLayout) rootView, ASLAddCashExpense, ASLArrowIV, ASLSpendsGraphContainerLL, ASLSummaryDurationTV, ASLTotalDiffTV, ASLTotalSpendsCV);
        }
        // getResourceName gives the id's package, type and entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
