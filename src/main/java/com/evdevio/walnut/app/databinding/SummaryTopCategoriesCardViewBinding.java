/*
 * Binds the summary_top_categories_card_view layout: a LinearLayout root holding eighteen required
 * views. These are a TextView, four ImageViews, a CardView, three legend groups of two TextViews
 * and a LinearLayout each, and a status TextView, ImageView and LinearLayout. The inflate
 * overloads build the tree unattached, add it to parent when asked, and pass it to bind. bind
 * looks up every id in the order the fields are declared and builds the binding only if all are
 * found. Otherwise it throws once, naming the first id that is absent.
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
 * View binding over layout/summary_top_categories_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryTopCategoriesCardViewBinding implements ViewBinding {
    /**
     * Exposed only through getRoot. The eighteen public fields are all views bind found under it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView ASLAllCategory;

    /**
     * The four ImageViews ASLCategory1IV to ASLCategory4IV are separate fields with separate
     * lookups. Each id must exist in the layout even when fewer images are shown.
     */
    @NonNull
    public final ImageView ASLCategory1IV;

    @NonNull
    public final ImageView ASLCategory2IV;

    @NonNull
    public final ImageView ASLCategory3IV;

    @NonNull
    public final ImageView ASLCategory4IV;

    @NonNull
    public final CardView ASLCategoryChartCV;

    /**
     * Each legend group is an amount TextView, a category TextView and a LinearLayout, repeated
     * for 1, 2 and 3. All nine views are required by bind.
     */
    @NonNull
    public final TextView ASLCategoryLegend1AmountTV;

    @NonNull
    public final TextView ASLCategoryLegend1CategoryTV;

    @NonNull
    public final LinearLayout ASLCategoryLegend1LL;

    @NonNull
    public final TextView ASLCategoryLegend2AmountTV;

    @NonNull
    public final TextView ASLCategoryLegend2CategoryTV;

    @NonNull
    public final LinearLayout ASLCategoryLegend2LL;

    @NonNull
    public final TextView ASLCategoryLegend3AmountTV;

    @NonNull
    public final TextView ASLCategoryLegend3CategoryTV;

    @NonNull
    public final LinearLayout ASLCategoryLegend3LL;

    /**
     * The last three fields are a TextView, an ImageView and a LinearLayout, looked up after the
     * legend groups.
     */
    @NonNull
    public final TextView ASLTopCategoryStatusTV;

    @NonNull
    public final ImageView ASLTopCategoryTrendIV;

    @NonNull
    public final LinearLayout ASLTopCategoryTrendStatusLL;

    /**
     * Nineteen positional arguments, with many of the same type: eight TextViews, five ImageViews,
     * four LinearLayouts. Swapping two of one type compiles and silently binds the wrong view to a
     * field, so the order must match the field list.
     */
    public SummaryTopCategoriesCardViewBinding(@NonNull LinearLayout rootView, @NonNull TextView ASLAllCategory, @NonNull ImageView ASLCategory1IV, @NonNull ImageView ASLCategory2IV, @NonNull ImageView ASLCategory3IV, @NonNull ImageView ASLCategory4IV, @NonNull CardView ASLCategoryChartCV, @NonNull TextView ASLCategoryLegend1AmountTV, @NonNull TextView ASLCategoryLegend1CategoryTV, @NonNull LinearLayout ASLCategoryLegend1LL, @NonNull TextView ASLCategoryLegend2AmountTV, @NonNull TextView ASLCategoryLegend2CategoryTV, @NonNull LinearLayout ASLCategoryLegend2LL, @NonNull TextView ASLCategoryLegend3AmountTV, @NonNull TextView ASLCategoryLegend3CategoryTV, @NonNull LinearLayout ASLCategoryLegend3LL, @NonNull TextView ASLTopCategoryStatusTV, @NonNull ImageView ASLTopCategoryTrendIV, @NonNull LinearLayout ASLTopCategoryTrendStatusLL) {
        this.rootView = rootView;
        this.ASLAllCategory = ASLAllCategory;
        this.ASLCategory1IV = ASLCategory1IV;
        this.ASLCategory2IV = ASLCategory2IV;
        this.ASLCategory3IV = ASLCategory3IV;
        this.ASLCategory4IV = ASLCategory4IV;
        this.ASLCategoryChartCV = ASLCategoryChartCV;
        this.ASLCategoryLegend1AmountTV = ASLCategoryLegend1AmountTV;
        this.ASLCategoryLegend1CategoryTV = ASLCategoryLegend1CategoryTV;
        this.ASLCategoryLegend1LL = ASLCategoryLegend1LL;
        this.ASLCategoryLegend2AmountTV = ASLCategoryLegend2AmountTV;
        this.ASLCategoryLegend2CategoryTV = ASLCategoryLegend2CategoryTV;
        this.ASLCategoryLegend2LL = ASLCategoryLegend2LL;
        this.ASLCategoryLegend3AmountTV = ASLCategoryLegend3AmountTV;
        this.ASLCategoryLegend3CategoryTV = ASLCategoryLegend3CategoryTV;
        this.ASLCategoryLegend3LL = ASLCategoryLegend3LL;
        this.ASLTopCategoryStatusTV = ASLTopCategoryStatusTV;
        this.ASLTopCategoryTrendIV = ASLTopCategoryTrendIV;
        this.ASLTopCategoryTrendStatusLL = ASLTopCategoryTrendStatusLL;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryTopCategoriesCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryTopCategoriesCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always called with false so it returns the layout's own root rather than
        // parent. The addView below attaches it, and needs a non-null parent when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.summary_top_categories_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryTopCategoriesCardViewBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup so that a null result breaks out with id naming the view
        // not found. Example: if ASLCategory3IV is absent, ASLAllCategory, ASLCategory1IV and
        // ASLCategory2IV are found first. id is R.id.ASLCategory3IV at the break, the message
        // names it, and the remaining fourteen ids are never looked up.
        missingId: {
            id = R.id.ASLAllCategory;
            // The generic lookup casts to the declared type at each assignment like this one. A
            // view with the right id but an unrelated class throws ClassCastException rather than
            // reaching the missing-id message.
            TextView ASLAllCategory = ViewBindings.findChildViewById(rootView, id);
            if (ASLAllCategory == null) {
                break missingId;
            }

            id = R.id.ASLCategory1IV;
            ImageView ASLCategory1IV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategory1IV == null) {
                break missingId;
            }

            id = R.id.ASLCategory2IV;
            ImageView ASLCategory2IV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategory2IV == null) {
                break missingId;
            }

            id = R.id.ASLCategory3IV;
            ImageView ASLCategory3IV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategory3IV == null) {
                break missingId;
            }

            id = R.id.ASLCategory4IV;
            ImageView ASLCategory4IV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategory4IV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryChartCV;
            CardView ASLCategoryChartCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryChartCV == null) {
                break missingId;
            }

            // Legend lookups go amount, category, then LinearLayout for each group in turn. With
            // legend 2 wholly absent, only ASLCategoryLegend2AmountTV is reported.
            id = R.id.ASLCategoryLegend1AmountTV;
            TextView ASLCategoryLegend1AmountTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend1AmountTV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend1CategoryTV;
            TextView ASLCategoryLegend1CategoryTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend1CategoryTV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend1LL;
            LinearLayout ASLCategoryLegend1LL = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend1LL == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend2AmountTV;
            TextView ASLCategoryLegend2AmountTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend2AmountTV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend2CategoryTV;
            TextView ASLCategoryLegend2CategoryTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend2CategoryTV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend2LL;
            LinearLayout ASLCategoryLegend2LL = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend2LL == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend3AmountTV;
            TextView ASLCategoryLegend3AmountTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend3AmountTV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend3CategoryTV;
            TextView ASLCategoryLegend3CategoryTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend3CategoryTV == null) {
                break missingId;
            }

            id = R.id.ASLCategoryLegend3LL;
            LinearLayout ASLCategoryLegend3LL = ViewBindings.findChildViewById(rootView, id);
            if (ASLCategoryLegend3LL == null) {
                break missingId;
            }

            // The trend status views are checked last. A layout missing only these still fails,
            // after the first fifteen lookups succeed.
            id = R.id.ASLTopCategoryStatusTV;
            TextView ASLTopCategoryStatusTV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopCategoryStatusTV == null) {
                break missingId;
            }

            id = R.id.ASLTopCategoryTrendIV;
            ImageView ASLTopCategoryTrendIV = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopCategoryTrendIV == null) {
                break missingId;
            }

            id = R.id.ASLTopCategoryTrendStatusLL;
            LinearLayout ASLTopCategoryTrendStatusLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLTopCategoryTrendStatusLL == null) {
                break missingId;
            }

            // Reached only when all eighteen lookups returned a view. The root cast throws
            // ClassCastException if the layout's top element is not a LinearLayout.
            return new SummaryTopCategoriesCardViewBinding((LinearLayout) rootView, ASLAllCategory, ASLCategory1IV, ASLCategory2IV, ASLCategory3IV, ASLCategory4IV, ASLCategoryChartCV, ASLCategoryLegend1AmountTV, ASLCategoryLegend1CategoryTV, ASLCategoryLegend1LL, ASLCategoryLegend2AmountTV, ASLCategoryLegend2CategoryTV, ASLCategoryLegend2LL, ASLCategoryLegend3AmountTV, ASLCategoryLegend3CategoryTV, ASLCategoryLegend3LL, ASLTopCategoryStatusTV, ASLTopCategoryTrendIV, ASLTopCategoryTrendStatusLL);
        }
        // getResourceName turns the int left in id by the failed lookup into the full resource
        // name shown in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
