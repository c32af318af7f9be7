/*
 * Gives typed access to a ConstraintLayout root, a restore button and an included item bound as
 * its own ItemBackupRestoreBinding. inflate creates the view tree and then delegates to bind; bind
 * also accepts a tree that already exists. bind looks up each child by id in a fixed order and
 * throws NullPointerException naming the first id it cannot find.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/layout_restore_profile.xml, written by hand as the view-binding generator would write it.
 */
public final class LayoutRestoreProfileBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Nested binding whose root is the view with id restoreItem. Its own bind runs before
     * restoreButton is looked up.
     */
    @NonNull
    public final ItemBackupRestoreBinding restoreItem;

    @NonNull
    public final Button restoreButton;

    private LayoutRestoreProfileBinding(@NonNull ConstraintLayout rootView, @NonNull ItemBackupRestoreBinding restoreItem, @NonNull Button restoreButton) {
        this.rootView = rootView;
        this.restoreItem = restoreItem;
        this.restoreButton = restoreButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutRestoreProfileBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root is inflated without parent layout params and is never
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutRestoreProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the parent only supplies layout params, and addView attaches
        // the root. A null parent with attachToParent set fails at addView.
        View root = inflater.inflate(R.layout.layout_restore_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutRestoreProfileBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before each lookup, so after a break it names the view that was
        // missing.
        missingId: {
            id = R.id.restoreItem;
            View restoreItemView = ViewBindings.findChildViewById(rootView, id);
            if (restoreItemView == null) {
                break missingId;
            }
            // A failure inside the nested bind surfaces here, before restoreButton is checked.
            ItemBackupRestoreBinding restoreItem = ItemBackupRestoreBinding.bind(restoreItemView);
            id = R.id.restoreButton;
            Button restoreButton = ViewBindings.findChildViewById(rootView, id);
            if (restoreButton == null) {
                break missingId;
            }
            // The ConstraintLayout cast runs only after both children are found.
            return new LayoutRestoreProfileBinding((ConstraintLayout) rootView, restoreItem, restoreButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
