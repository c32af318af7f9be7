/*
 * Holds typed references to the views of the sms_permission_dialog layout: a title, an image, a
 * message, and confirm, cancel and dismiss buttons under a LinearLayout root. The inflate
 * overloads build the view tree and pass it to bind. bind finds each child by id and either
 * returns a full instance or throws, naming the first id it could not find. The constructor is
 * private, so every instance comes from bind with all six views present.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/sms_permission_dialog.xml, written by hand as the view-binding generator would write it.
 */
public final class SmsPermissionDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView message;

    @NonNull
    public final Button confirmButton;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button dismissButton;

    /**
     * Private so that no instance exists unless bind has first checked each of these views for
     * null.
     */
    private SmsPermissionDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull ImageView image, @NonNull TextView message, @NonNull Button confirmButton, @NonNull Button cancelButton, @NonNull Button dismissButton) {
        this.rootView = rootView;
        this.title = title;
        this.image = image;
        this.message = message;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.dismissButton = dismissButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): with no parent the root gets no layout params from
     * one and is left detached.
     */
    @NonNull
    public static SmsPermissionDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SmsPermissionDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater, so parent here only supplies layout
        // params and the root is attached by hand below. With true and a null parent, addView
        // throws a NullPointerException.
        View root = inflater.inflate(R.layout.sms_permission_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SmsPermissionDialogBinding bind(@NonNull View rootView) {
        int id;
        // Each id is stored before its lookup, so a null result breaks out with id holding exactly
        // the view that was not found. No later ids are looked up after that.
        missingId: {
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }
            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }
            id = R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }
            id = R.id.confirmButton;
            Button confirmButton = ViewBindings.findChildViewById(rootView, id);
            if (confirmButton == null) {
                break missingId;
            }
            id = R.id.cancelButton;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }
            id = R.id.dismissButton;
            Button dismissButton = ViewBindings.findChildViewById(rootView, id);
            if (dismissButton == null) {
                break missingId;
            }
            // Reached only when all six lookups returned a view. The cast throws
            // ClassCastException if the root is not a LinearLayout.
            return new SmsPermissionDialogBinding((LinearLayout) rootView, title, image, message, confirmButton, cancelButton, dismissButton);
        }
        // getResourceName gives the full resource name of the id that caused the break, so the
        // message says which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
