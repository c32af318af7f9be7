/*
 * Gives typed access to the six views of link_amount_dialog under a LinearLayout root: an amount
 * EditText with its TextInputLayout and error text, plus cancel, close and link controls. inflate
 * builds the tree and hands it to bind. bind checks each id in turn and returns a binding only
 * when all six views are present; otherwise it throws NullPointerException naming the first
 * missing id. The constructor is public, so an instance can also be assembled from views already
 * held, with no lookup.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * View binding over layout/link_amount_dialog.xml, written by hand as the view-binding generator would write it.
 */
public final class LinkAmountDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView amountErrorText;

    @NonNull
    public final EditText amountInput;

    /**
     * amountInputLayout and amountInput are looked up separately by their own ids. Nothing here
     * checks that one sits inside the other.
     */
    @NonNull
    public final TextInputLayout amountInputLayout;

    @NonNull
    public final Button cancelButton;

    /**
     * Typed TextView rather than Button, so only TextView methods are available without a cast.
     */
    @NonNull
    public final TextView closeButton;

    @NonNull
    public final Button linkButton;

    public LinkAmountDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView amountErrorText, @NonNull EditText amountInput, @NonNull TextInputLayout amountInputLayout, @NonNull Button cancelButton, @NonNull TextView closeButton, @NonNull Button linkButton) {
        this.rootView = rootView;
        this.amountErrorText = amountErrorText;
        this.amountInput = amountInput;
        this.amountInputLayout = amountInputLayout;
        this.cancelButton = cancelButton;
        this.closeButton = closeButton;
        this.linkButton = linkButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinkAmountDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LinkAmountDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the parent only supplies layout params and addView attaches.
        // attachToParent set with a null parent fails at addView.
        View root = inflater.inflate(R.layout.link_amount_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinkAmountDialogBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in field order, from amountErrorText through linkButton. If amountInput is
        // absent, id holds R.id.amountInput at the break, the message ends in id/amountInput, and
        // amountErrorText, found earlier, is dropped.
        missingId: {
            id = R.id.amountErrorText;
            TextView amountErrorText = ViewBindings.findChildViewById(rootView, id);
            if (amountErrorText == null) {
                break missingId;
            }

            id = R.id.amountInput;
            EditText amountInput = ViewBindings.findChildViewById(rootView, id);
            if (amountInput == null) {
                break missingId;
            }

            id = R.id.amountInputLayout;
            TextInputLayout amountInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (amountInputLayout == null) {
                break missingId;
            }

            id = R.id.cancelButton;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.closeButton;
            TextView closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.linkButton;
            Button linkButton = ViewBindings.findChildViewById(rootView, id);
            if (linkButton == null) {
                break missingId;
            }

            // The LinearLayout cast comes last. A root of another type passes every lookup and
            // then throws ClassCastException here.
            return new LinkAmountDialogBinding((LinearLayout) rootView, amountErrorText, amountInput, amountInputLayout, cancelButton, closeButton, linkButton);
        }
        // This String does not clash with the label of the same name, because Java keeps labels
        // and variables in separate namespaces.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
