/*
 * Gives typed access to the views of one screen: a LinearLayout root holding a back ImageView, a
 * toolbar TextView, a RecyclerView and a FloatingActionButton. Both inflate overloads end in bind.
 * bind finds each view by id under the root and builds the binding only when all four exist;
 * otherwise it throws a NullPointerException that names the missing id. The constructor is
 * private, so bind is the only way to get an instance.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * View binding over layout/activity_app_pref_categories.xml, written by hand as the view-binding generator would write it.
 */
public final class ActivityAppPrefCategoriesBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView tvToolbarTitle;

    @NonNull
    public final RecyclerView rvCategories;

    @NonNull
    public final FloatingActionButton fab;

    private ActivityAppPrefCategoriesBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull TextView tvToolbarTitle, @NonNull RecyclerView rvCategories, @NonNull FloatingActionButton fab) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.tvToolbarTitle = tvToolbarTitle;
        this.rvCategories = rvCategories;
        this.fab = fab;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAppPrefCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAppPrefCategoriesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false even when a parent is given. The parent still supplies layout
        // params for the root, and the returned view stays the layout root that bind expects
        // rather than the parent.
        View root = inflater.inflate(R.layout.activity_app_pref_categories, parent, false);
        // A true attachToParent needs a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAppPrefCategoriesBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so when a lookup returns null and the break leaves the
        // block, id still holds the one that failed; for example, if only fab is missing, id is
        // R.id.fab.
        missingId: {
            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }
            id = R.id.tvToolbarTitle;
            TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvToolbarTitle == null) {
                break missingId;
            }
            id = R.id.rvCategories;
            RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
            if (rvCategories == null) {
                break missingId;
            }
            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }
            return new ActivityAppPrefCategoriesBinding((LinearLayout) rootView, ivBack, tvToolbarTitle, rvCategories, fab);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
