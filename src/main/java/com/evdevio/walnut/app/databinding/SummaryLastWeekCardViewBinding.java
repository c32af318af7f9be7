/*
 * Binds the summary_last_week_card_view layout, whose LinearLayout root must contain a CardView, a
 * TextView and a LinearLayout with the SLWCV ids. The inflate overloads build the tree and
 * delegate to bind. bind resolves each id and returns a set of final references, or throws for the
 * first id not found.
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
 * View binding over layout/summary_last_week_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryLastWeekCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CardView SLWCVLastWeekCV;

    @NonNull
    public final TextView SLWCVMessage;

    @NonNull
    public final LinearLayout SLWCVParentLL;

    public SummaryLastWeekCardViewBinding(@NonNull LinearLayout rootView, @NonNull CardView SLWCVLastWeekCV, @NonNull TextView SLWCVMessage, @NonNull LinearLayout SLWCVParentLL) {
        this.rootView = rootView;
        this.SLWCVLastWeekCV = SLWCVLastWeekCV;
        this.SLWCVMessage = SLWCVMessage;
        this.SLWCVParentLL = SLWCVParentLL;
    }

    /**
     * Returns the same root instance on every call, since the field is final and set once in the
     * constructor.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryLastWeekCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryLastWeekCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so that the inflater returns the layout's own root rather than
        // parent, which it would return if asked to attach. bind therefore always receives the
        // LinearLayout it casts.
        View root = inflater.inflate(R.layout.summary_last_week_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryLastWeekCardViewBinding bind(@NonNull View rootView) {
        int id;
        // id is assigned before each lookup so that, on a null result, the break leaves it
        // pointing at the view the layout lacks. Example: with SLWCVMessage absent, the message
        // names R.id.SLWCVMessage and SLWCVParentLL is never looked up.
        missingId: {
            id = R.id.SLWCVLastWeekCV;
            CardView SLWCVLastWeekCV = ViewBindings.findChildViewById(rootView, id);
            if (SLWCVLastWeekCV == null) {
                break missingId;
            }

            id = R.id.SLWCVMessage;
            TextView SLWCVMessage = ViewBindings.findChildViewById(rootView, id);
            if (SLWCVMessage == null) {
                break missingId;
            }

            id = R.id.SLWCVParentLL;
            LinearLayout SLWCVParentLL = ViewBindings.findChildViewById(rootView, id);
            if (SLWCVParentLL == null) {
                break missingId;
            }

            return new SummaryLastWeekCardViewBinding((LinearLayout) rootView, SLWCVLastWeekCV, SLWCVMessage, SLWCVParentLL);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
