/*
 * Gives typed access to the add-category dialog layout, whose LinearLayout root holds one
 * RecyclerView. inflate creates the tree from R.layout.dialog_add_category and passes its root to
 * bind. bind finds rvAddNewCategory by ID and either returns the binding or throws an error naming
 * the missing ID.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/dialog_add_category.xml, written by hand as the view-binding generator would write it.
 */
public final class DialogAddCategoryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView rvAddNewCategory;

    private DialogAddCategoryBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvAddNewCategory) {
        this.rootView = rootView;
        this.rvAddNewCategory = rvAddNewCategory;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAddCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAddCategoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params, but attaching is left to addView below, so bind always
        // gets the inflated LinearLayout rather than parent.
        View root = inflater.inflate(R.layout.dialog_add_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAddCategoryBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.rvAddNewCategory;
            RecyclerView rvAddNewCategory = ViewBindings.findChildViewById(rootView, id);
            if (rvAddNewCategory == null) {
                break missingId;
            }
            // The cast succeeds only when the bound view is a LinearLayout; any other type throws
            // ClassCastException.
            return new DialogAddCategoryBinding((LinearLayout) rootView, rvAddNewCategory);
        }
        // There is only one lookup, so a failure here always reports R.id.rvAddNewCategory.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
