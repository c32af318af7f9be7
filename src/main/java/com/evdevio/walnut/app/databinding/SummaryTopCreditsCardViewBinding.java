/*
 * Gives typed access to the root LinearLayout of the top-credits card and to its see-all text,
 * card and list views. inflate builds the view tree and passes the root to bind, which callers may
 * also use on a tree inflated elsewhere. bind finds each child by id, so an instance exists only
 * when all three were found.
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
 * View binding over layout/summary_top_credits_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryTopCreditsCardViewBinding implements ViewBinding {
    /**
     * What getRoot returns; the three public fields are views that bind found beneath it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView ASLCreditsSeeAll;

    @NonNull
    public final CardView ASLTopCreditsCV;

    @NonNull
    public final RecyclerView ASLTopCreditsList;

    public SummaryTopCreditsCardViewBinding(@NonNull LinearLayout rootView, @NonNull TextView ASLCreditsSeeAll, @NonNull CardView ASLTopCreditsCV, @NonNull RecyclerView ASLTopCreditsList) {
        this.rootView = rootView;
        this.ASLCreditsSeeAll = ASLCreditsSeeAll;
        this.ASLTopCreditsCV = ASLTopCreditsCV;
        this.ASLTopCreditsList = ASLTopCreditsList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryTopCreditsCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryTopCreditsCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false lets parent supply layout params, while attaching is
        // left to the step below; so attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.summary_top_credits_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryTopCreditsCardViewBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this block with id still naming that view, so the error
        // reports the first missing view in the order checked.
        missingId: {
            id = R.id.ASLCreditsSeeAll;
            TextView ASLCreditsSeeAll = ViewBindings.findChildViewById(rootView, id);
            if (ASLCreditsSeeAll == null) {
                break missingId;
            }

            id = R.id.ASLTopCreditsCV;
            CardView ASLTopCreditsCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopCreditsCV == null) {
                break missingId;
            }

            id = R.id.ASLTopCreditsList;
            RecyclerView ASLTopCreditsList = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopCreditsList == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here.
            return new SummaryTopCreditsCardViewBinding((LinearLayout) rootView, ASLCreditsSeeAll, ASLTopCreditsCV, ASLTopCreditsList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
