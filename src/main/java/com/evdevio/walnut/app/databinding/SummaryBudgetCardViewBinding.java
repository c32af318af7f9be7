/*
 * Binds the summary_budget_card_view layout: a LinearLayout root holding an ArcProgressBar, a
 * CardView, two LinearLayouts and four TextViews. inflate creates the tree without attaching it,
 * adds it to the parent if asked, and passes it to bind. bind checks the eight ids in declaration
 * order and stops at the first one not found, so each call reports at most one missing view.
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
import com.evdevio.walnut.app.views.ArcProgressBar;

/**
 * View binding over layout/summary_budget_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryBudgetCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * ArcProgressBar is the app's own class from com.evdevio.walnut.app.views. The layout must use
     * that class or a subclass for this id, or the implicit cast in bind fails.
     */
    @NonNull
    public final ArcProgressBar ASLArcProgressBar;

    @NonNull
    public final CardView ASLBudgetCV;

    @NonNull
    public final LinearLayout ASLBudgetContainerLL;

    @NonNull
    public final TextView ASLBudgetDailySafeSpendAmountTV;

    @NonNull
    public final TextView ASLBudgetDailySafeSpendPerDayTV;

    @NonNull
    public final TextView ASLBudgetDailySpentAmountTV;

    @NonNull
    public final TextView ASLBudgetDailyStatusTV;

    @NonNull
    public final LinearLayout ASLSetBudgetLL;

    /**
     * Arguments are positional and four of them are TextViews. Passing two of those in swapped
     * order still compiles and silently binds the wrong views to the fields.
     */
    public SummaryBudgetCardViewBinding(@NonNull LinearLayout rootView, @NonNull ArcProgressBar ASLArcProgressBar, @NonNull CardView ASLBudgetCV, @NonNull LinearLayout ASLBudgetContainerLL, @NonNull TextView ASLBudgetDailySafeSpendAmountTV, @NonNull TextView ASLBudgetDailySafeSpendPerDayTV, @NonNull TextView ASLBudgetDailySpentAmountTV, @NonNull TextView ASLBudgetDailyStatusTV, @NonNull LinearLayout ASLSetBudgetLL) {
        this.rootView = rootView;
        this.ASLArcProgressBar = ASLArcProgressBar;
        this.ASLBudgetCV = ASLBudgetCV;
        this.ASLBudgetContainerLL = ASLBudgetContainerLL;
        this.ASLBudgetDailySafeSpendAmountTV = ASLBudgetDailySafeSpendAmountTV;
        this.ASLBudgetDailySafeSpendPerDayTV = ASLBudgetDailySafeSpendPerDayTV;
        this.ASLBudgetDailySpentAmountTV = ASLBudgetDailySpentAmountTV;
        this.ASLBudgetDailyStatusTV = ASLBudgetDailyStatusTV;
        this.ASLSetBudgetLL = ASLSetBudgetLL;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryBudgetCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryBudgetCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets parent provide layout params without adding the
        // root. The explicit addView then attaches it only when requested.
        View root = inflater.inflate(R.layout.summary_budget_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryBudgetCardViewBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block is a jump target: any null lookup breaks to the code after it with id
        // still set to the id just tried. Example: if ASLBudgetContainerLL is absent, the first
        // two lookups succeed and id is R.id.ASLBudgetContainerLL at the break. The exception then
        // names it, and the last five ids are never looked up.
        missingId: {
            id = R.id.ASLArcProgressBar;
            ArcProgressBar ASLArcProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (ASLArcProgressBar == null) {
                break missingId;
            }

            id = R.id.ASLBudgetCV;
            CardView ASLBudgetCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLBudgetCV == null) {
                break missingId;
            }

            id = R.id.ASLBudgetContainerLL;
            LinearLayout ASLBudgetContainerLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLBudgetContainerLL == null) {
                break missingId;
            }

            id = R.id.ASLBudgetDailySafeSpendAmountTV;
            TextView ASLBudgetDailySafeSpendAmountTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLBudgetDailySafeSpendAmountTV == null) {
                break missingId;
            }

            id = R.id.ASLBudgetDailySafeSpendPerDayTV;
            TextView ASLBudgetDailySafeSpendPerDayTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLBudgetDailySafeSpendPerDayTV == null) {
                break missingId;
            }

            id = R.id.ASLBudgetDailySpentAmountTV;
            TextView ASLBudgetDailySpentAmountTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLBudgetDailySpentAmountTV == null) {
                break missingId;
            }

            id = R.id.ASLBudgetDailyStatusTV;
            TextView ASLBudgetDailyStatusTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLBudgetDailyStatusTV == null) {
                break missingId;
            }

            id = R.id.ASLSetBudgetLL;
            LinearLayout ASLSetBudgetLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLSetBudgetLL == null) {
                break missingId;
            }

            // Reached only with all eight views found. The root cast needs the layout's top
            // element to be a LinearLayout.
            return new SummaryBudgetCardViewBinding((LinearLayout) rootView, ASLArcProgressBar, ASLBudgetCV, ASLBudgetContainerLL, ASLBudgetDailySafeSpendAmountTV, ASLBudgetDailySafeSpendPerDayTV, ASLBudgetDailySpentAmountTV, ASLBudgetDailyStatusTV, ASLSetBudgetLL);
        }
        // The NullPointerException is thrown directly, not by dereferencing anything. Its message
        // carries the resource name of the id from the failed lookup.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
