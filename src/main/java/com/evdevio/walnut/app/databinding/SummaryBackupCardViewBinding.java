/*
 * Binds the summary_backup_card_view layout, whose LinearLayout root must contain one CardView
 * with id ASLBackUpCV. inflate builds the tree and calls bind. bind returns the binding, or throws
 * a NullPointerException naming the id when the card is absent.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/summary_backup_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummaryBackupCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CardView ASLBackUpCV;

    public SummaryBackupCardViewBinding(@NonNull LinearLayout rootView, @NonNull CardView ASLBackUpCV) {
        this.rootView = rootView;
        this.ASLBackUpCV = ASLBackUpCV;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummaryBackupCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummaryBackupCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached. When attachToParent is true the root is added to parent
        // afterwards, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.summary_backup_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummaryBackupCardViewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.ASLBackUpCV;
            // The generic lookup casts to CardView at this assignment. A view with this id but of
            // another class therefore throws ClassCastException instead of reaching the missing-id
            // path.
            CardView ASLBackUpCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLBackUpCV == null) {
                break missingId;
            }

            return new SummaryBackupCardViewBinding((LinearLayout) rootView, ASLBackUpCV);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
