/*
 * Gives typed access to one backup-restore list item: a LinearLayout root containing itemRoot and
 * two TextViews for the backup's name and details. inflate creates it from
 * R.layout.item_backup_restore and hands the root to bind. bind finds the three children in order
 * and either returns a binding or throws an error naming the first missing ID.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/item_backup_restore.xml, written by hand as the view-binding generator would write it.
 */
public final class ItemBackupRestoreBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * bind searches only below the root, so this must be a descendant view, separate from the one
     * getRoot() returns.
     */
    @NonNull
    public final LinearLayout itemRoot;

    @NonNull
    public final TextView backupNameText;

    @NonNull
    public final TextView backupInfoText;

    private ItemBackupRestoreBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout itemRoot, @NonNull TextView backupNameText, @NonNull TextView backupInfoText) {
        this.rootView = rootView;
        this.itemRoot = itemRoot;
        this.backupNameText = backupNameText;
        this.backupInfoText = backupInfoText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBackupRestoreBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemBackupRestoreBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent lends layout params for the root but the root is not attached during inflate, so
        // bind gets the inflated LinearLayout rather than parent.
        View root = inflater.inflate(R.layout.item_backup_restore, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBackupRestoreBinding bind(@NonNull View rootView) {
        // id is overwritten before each lookup, so after a break it holds the ID whose lookup came
        // back null.
        int id;
        missingId: {
            id = R.id.itemRoot;
            LinearLayout itemRoot = ViewBindings.findChildViewById(rootView, id);
            if (itemRoot == null) {
                break missingId;
            }
            id = R.id.backupNameText;
            TextView backupNameText = ViewBindings.findChildViewById(rootView, id);
            if (backupNameText == null) {
                break missingId;
            }
            id = R.id.backupInfoText;
            TextView backupInfoText = ViewBindings.findChildViewById(rootView, id);
            if (backupInfoText == null) {
                break missingId;
            }
            // The cast needs a LinearLayout root and runs only after all three children are found.
            return new ItemBackupRestoreBinding((LinearLayout) rootView, itemRoot, backupNameText, backupInfoText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
