/*
 * Gives typed access to the views of a list screen rooted at a ConstraintLayout, exposing a
 * FloatingActionButton, an AppCompatImageButton back button and a RecyclerView. The inflate
 * overloads inflate the layout and pass its root to bind. bind checks five ids in order and throws
 * a NullPointerException naming the first one that is absent. The constructor is public, so an
 * instance can also be built directly from views a caller already holds, with no id check.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * View binding over layout/activity_app_pref_tags.xml, written by hand as the view-binding generator would write it.
 */
public final class ActivityAppPrefTagsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final AppCompatImageButton ivBack;

    @NonNull
    public final RecyclerView rvTags;

    /**
     * No lookup or check happens here; the views are stored exactly as passed, so a direct caller
     * is responsible for handing in views from rootView's tree.
     */
    public ActivityAppPrefTagsBinding(@NonNull ConstraintLayout rootView, @NonNull FloatingActionButton fab, @NonNull AppCompatImageButton ivBack, @NonNull RecyclerView rvTags) {
        this.rootView = rootView;
        this.fab = fab;
        this.ivBack = ivBack;
        this.rvTags = rvTags;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAppPrefTagsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAppPrefTagsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, if any, only lends layout params to the root here; attaching happens below,
        // so bind receives the layout root rather than the parent.
        View root = inflater.inflate(R.layout.activity_app_pref_tags, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAppPrefTagsBinding bind(@NonNull View rootView) {
        int id;
        // All five ids must resolve under the root or bind throws. The checks run in the order
        // written, so the message names the earliest missing id.
        missingId: {
            id = R.id.llToolbar;
            LinearLayout llToolbar = ViewBindings.findChildViewById(rootView, id);
            if (llToolbar == null) {
                break missingId;
            }
            id = R.id.ivBack;
            AppCompatImageButton ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }
            id = R.id.tvToolbarTitle;
            TextView tvToolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvToolbarTitle == null) {
                break missingId;
            }
            id = R.id.rvTags;
            RecyclerView rvTags = ViewBindings.findChildViewById(rootView, id);
            if (rvTags == null) {
                break missingId;
            }
            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }
            // The cast assumes the layout's root is a ConstraintLayout; any other root type fails
            // here with a ClassCastException.
            return new ActivityAppPrefTagsBinding((ConstraintLayout) rootView, fab, ivBack, rvTags);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
