/*
 * Gives typed access to the budget category screen's views: a back FrameLayout, a TextView, an
 * editing LinearLayout with an amount EditText, a close ImageView and a save Button, and a
 * RecyclerView list. inflate turns the layout into a view tree and hands its root to bind. bind
 * resolves seven ids in a fixed order and either builds the binding from them or throws a
 * NullPointerException naming the first id not found. The fields are final references to views
 * inside that root.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/activity_budget_category.xml, written by hand as the view-binding generator would write it.
 */
public final class ActivityBudgetCategoryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout flBack;

    @NonNull
    public final TextView tvSetNow;

    /**
     * Found under the root by its own id like every other field; etAmount, ivEditClose and
     * btnSaveNow are also looked up from the root, not through this container.
     */
    @NonNull
    public final LinearLayout editBudgetLayout;

    @NonNull
    public final EditText etAmount;

    @NonNull
    public final ImageView ivEditClose;

    @NonNull
    public final Button btnSaveNow;

    @NonNull
    public final RecyclerView rvCategoryList;

    private ActivityBudgetCategoryBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flBack, @NonNull TextView tvSetNow, @NonNull LinearLayout editBudgetLayout, @NonNull EditText etAmount, @NonNull ImageView ivEditClose, @NonNull Button btnSaveNow, @NonNull RecyclerView rvCategoryList) {
        this.rootView = rootView;
        this.flBack = flBack;
        this.tvSetNow = tvSetNow;
        this.editBudgetLayout = editBudgetLayout;
        this.etAmount = etAmount;
        this.ivEditClose = ivEditClose;
        this.btnSaveNow = btnSaveNow;
        this.rvCategoryList = rvCategoryList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBudgetCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the returned root is detached and must be
        // added to a hierarchy by the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBudgetCategoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The third argument stays false regardless of attachToParent, so inflate returns the
        // layout root itself; adding it to parent by hand when asked keeps bind working on that
        // root.
        View root = inflater.inflate(R.layout.activity_budget_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBudgetCategoryBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets each failed check jump straight to the error path, with id naming
        // the view that was not found. Finding all seven returns from inside the block, so the
        // code after it runs only on failure.
        missingId: {
            id = R.id.flBack;
            FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
            if (flBack == null) {
                break missingId;
            }
            id = R.id.tvSetNow;
            TextView tvSetNow = ViewBindings.findChildViewById(rootView, id);
            if (tvSetNow == null) {
                break missingId;
            }
            id = R.id.editBudgetLayout;
            LinearLayout editBudgetLayout = ViewBindings.findChildViewById(rootView, id);
            if (editBudgetLayout == null) {
                break missingId;
            }
            id = R.id.etAmount;
            EditText etAmount = ViewBindings.findChildViewById(rootView, id);
            if (etAmount == null) {
                break missingId;
            }
            id = R.id.ivEditClose;
            ImageView ivEditClose = ViewBindings.findChildViewById(rootView, id);
            if (ivEditClose == null) {
                break missingId;
            }
            id = R.id.btnSaveNow;
            Button btnSaveNow = ViewBindings.findChildViewById(rootView, id);
            if (btnSaveNow == null) {
                break missingId;
            }
            id = R.id.rvCategoryList;
            RecyclerView rvCategoryList = ViewBindings.findChildViewById(rootView, id);
            if (rvCategoryList == null) {
                break missingId;
            }
            return new ActivityBudgetCategoryBinding((LinearLayout) rootView, flBack, tvSetNow, editBudgetLayout, etAmount, ivEditClose, btnSaveNow, rvCategoryList);
        }
        // Converts the numeric id into its resource name so the exception message shows which view
        // was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
