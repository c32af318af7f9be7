/*
 * Binds the summary_smart_noti_card_view layout, whose LinearLayout root must contain a CardView
 * and a LinearLayout. inflate builds and optionally attaches the tree, then bind finds both
 * children by id. bind returns the binding, or throws a NullPointerException naming whichever id
 * was found missing first.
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
 * View binding over layout/summary_smart_noti_card_view.xml, written by hand as the view-binding generator would write it.
 */
public final class SummarySmartNotiCardViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CardView ASLSmartNotificationCV;

    /**
     * A LinearLayout below the root, held separately from rootView, which getRoot returns.
     */
    @NonNull
    public final LinearLayout ASLSmartNotificationLL;

    public SummarySmartNotiCardViewBinding(@NonNull LinearLayout rootView, @NonNull CardView ASLSmartNotificationCV, @NonNull LinearLayout ASLSmartNotificationLL) {
        this.rootView = rootView;
        this.ASLSmartNotificationCV = ASLSmartNotificationCV;
        this.ASLSmartNotificationLL = ASLSmartNotificationLL;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SummarySmartNotiCardViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SummarySmartNotiCardViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the returned view is the layout's root, which bind casts to
        // LinearLayout. Attaching happens afterwards only on request.
        View root = inflater.inflate(R.layout.summary_smart_noti_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SummarySmartNotiCardViewBinding bind(@NonNull View rootView) {
        int id;
        // The CardView is looked up first. If both views are absent, only ASLSmartNotificationCV
        // appears in the exception.
        missingId: {
            id = R.id.ASLSmartNotificationCV;
            CardView ASLSmartNotificationCV = ViewBindings.findChildViewById(rootView, id);
            if (ASLSmartNotificationCV == null) {
                break missingId;
            }

            id = R.id.ASLSmartNotificationLL;
            LinearLayout ASLSmartNotificationLL = ViewBindings.findChildViewById(rootView, id);
            if (ASLSmartNotificationLL == null) {
                break missingId;
            }

            // Both lookups succeeded. The root cast throws ClassCastException if the top element
            // of the layout is not a LinearLayout.
            return new SummarySmartNotiCardViewBinding((LinearLayout) rootView, ASLSmartNotificationCV, ASLSmartNotificationLL);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
