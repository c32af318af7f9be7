/*
 * Binds the summary_drawdown_reminders_card_view layout. Under a LinearLayout root it expects a
 * LinearListView from the com.linearlistview library, a CardView and an ImageView. inflate creates
 * and optionally attaches the tree, then bind finds the three children by id in order. bind builds
 * the binding, or throws naming the first id it could not find.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.linearlistview.LinearListView;

/**
 * View binding over layout/summary_drawdown_reminders_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryDrawdownRemindersCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as LinearListView, so the view at this id in the layout must be that class or a
     * subclass. Otherwise the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final LinearListView ASLDrawdownBillsList;

    @NonNull
    public final CardView ASLDrawdownReminderCV;

    @NonNull
    public final ImageView ASLLoanLogoIV;

    public SummaryDrawdownRemindersCardViewBinding(@NonNull LinearLayout rootView, @NonNull LinearListView ASLDrawdownBillsList, @NonNull CardView ASLDrawdownReminderCV, @NonNull ImageView ASLLoanLogoIV) {
        this.rootView = rootView;
        this.ASLDrawdownBillsList = ASLDrawdownBillsList;
        this.ASLDrawdownReminderCV = ASLDrawdownReminderCV;
        this.ASLLoanLogoIV = ASLLoanLogoIV;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryDrawdownRemindersCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root gets no layout params from a parent and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryDrawdownRemindersCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.summary_drawdown_reminders_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryDrawdownRemindersCardViewBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order ASLDrawdownBillsList, ASLDrawdownReminderCV, ASLLoanLogoIV. If
        // the first two are both absent, only ASLDrawdownBillsList is named, because the break
        // happens before the second lookup.
        missingId: {
            id = R.id.ASLDrawdownBillsList;
            LinearListView ASLDrawdownBillsList = ViewBindings.findChildViewById(rootView, id);
            if (ASLDrawdownBillsList == null) {
                break missingId;
            }

            id = R.id.ASLDrawdownReminderCV;
            CardView ASLDrawdownReminderCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLDrawdownReminderCV == null) {
                break missingId;
            }

            id = R.id.ASLLoanLogoIV;
            ImageView ASLLoanLogoIV = ViewBindings.findChildViewById(rootView, id);
            if (ASLLoanLogoIV == null) {
                break missingId;
            }

            // All three children were found. The root must be a LinearLayout for this cast to
            // succeed.
            return new SummaryDrawdownRemindersCardViewBinding((LinearLayout) rootView, ASLDrawdownBillsList, ASLDrawdownReminderCV, ASLLoanLogoIV);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
