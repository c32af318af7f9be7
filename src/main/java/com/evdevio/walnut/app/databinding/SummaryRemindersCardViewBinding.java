/*
 * Binds the summary_reminders_card_view layout: a LinearLayout root holding a RecyclerView, a
 * LinearLayout, a CardView and a TextView. inflate creates the tree and hands it to bind. bind
 * checks the four ids in order and either returns the binding or throws a NullPointerException
 * naming the first id it did not find.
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
 * View binding over layout/summary_reminders_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryRemindersCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as the androidx RecyclerView, so the layout must use that class or a subclass at this
     * id, or the cast in bind fails.
     */
    @NonNull
    public final RecyclerView ASLBillsList;

    /**
     * bind requires both ASLNoBillES and ASLBillsList, so the layout must contain both views at
     * the same time.
     */
    @NonNull
    public final LinearLayout ASLNoBillES;

    @NonNull
    public final CardView ASLReminderCV;

    @NonNull
    public final TextView ASLReminderSeeAll;

    /**
     * Public, so other code can build a binding without going through bind. In that case no null
     * check is made on any argument.
     */
    public SummaryRemindersCardViewBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView ASLBillsList, @NonNull LinearLayout ASLNoBillES, @NonNull CardView ASLReminderCV, @NonNull TextView ASLReminderSeeAll) {
        this.rootView = rootView;
        this.ASLBillsList = ASLBillsList;
        this.ASLNoBillES = ASLNoBillES;
        this.ASLReminderCV = ASLReminderCV;
        this.ASLReminderSeeAll = ASLReminderSeeAll;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryRemindersCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryRemindersCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument is always false, so parent only contributes layout params. The root
        // is attached by the addView below when attachToParent is true, which fails with a null
        // parent.
        View root = inflater.inflate(R.layout.summary_reminders_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryRemindersCardViewBinding bind(@NonNull View rootView) {
        int id;
        // Worked case: if ASLReminderCV is absent, ASLBillsList and ASLNoBillES are found first.
        // id then holds R.id.ASLReminderCV at the break, and ASLReminderSeeAll is never looked up.
        missingId: {
            id = R.id.ASLBillsList;
            RecyclerView ASLBillsList = ViewBindings.findChildViewById(rootView, id);
            if (ASLBillsList == null) {
                break missingId;
            }

            id = R.id.ASLNoBillES;
            LinearLayout ASLNoBillES = ViewBindings.findChildViewById(rootView, id);
            if (ASLNoBillES == null) {
                break missingId;
            }

            id = R.id.ASLReminderCV;
            CardView ASLReminderCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLReminderCV == null) {
                break missingId;
            }

            id = R.id.ASLReminderSeeAll;
            TextView ASLReminderSeeAll = ViewBindings.findChildViewById(rootView, id);
            if (ASLReminderSeeAll == null) {
                break missingId;
            }

            // Reached only with all four children found. The cast requires the layout's top
            // element to be a LinearLayout.
            return new SummaryRemindersCardViewBinding((LinearLayout) rootView, ASLBillsList, ASLNoBillES, ASLReminderCV, ASLReminderSeeAll);
        }
        // Converts the int id left over from the failed lookup into its resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
