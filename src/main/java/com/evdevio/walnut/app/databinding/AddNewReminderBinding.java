/*
 * Holds typed references to the views of the add-reminder layout, so callers need no findViewById
 * calls. inflate builds the view tree from R.layout.add_new_reminder and hands its root to bind.
 * bind looks up each child by ID in a fixed order, and it calls the private constructor only when
 * all twelve are found; the constructor stores them in final fields. Callers then read the public
 * fields and attach getRoot() wherever the screen is hosted.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/add_new_reminder.xml, written by hand as the view-binding generator would write it.
 */
public final class AddNewReminderBinding implements ViewBinding {
    /**
     * Root of the inflated tree. It is kept private and exposed only through getRoot(), whose
     * return type narrows ViewBinding's View to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout toolbar;

    @NonNull
    public final ImageView ivBackArrowAddNewReminderAct;

    @NonNull
    public final LinearLayout llDebitReminderSwitch;

    @NonNull
    public final LinearLayout llCreditReminderSwitch;

    @NonNull
    public final Spinner spinnerBillType;

    @NonNull
    public final EditText etReminderName;

    @NonNull
    public final EditText etAmount;

    @NonNull
    public final LinearLayout llDateContainer;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final Spinner spinnerRepeatCycle;

    @NonNull
    public final FrameLayout flCancelButton;

    @NonNull
    public final FrameLayout flDoneButton;

    /**
     * Private, so every instance comes from bind, and every field is a view that bind has already
     * found non-null.
     */
    private AddNewReminderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout toolbar, @NonNull ImageView ivBackArrowAddNewReminderAct, @NonNull LinearLayout llDebitReminderSwitch, @NonNull LinearLayout llCreditReminderSwitch, @NonNull Spinner spinnerBillType, @NonNull EditText etReminderName, @NonNull EditText etAmount, @NonNull LinearLayout llDateContainer, @NonNull TextView tvDate, @NonNull Spinner spinnerRepeatCycle, @NonNull FrameLayout flCancelButton, @NonNull FrameLayout flDoneButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.ivBackArrowAddNewReminderAct = ivBackArrowAddNewReminderAct;
        this.llDebitReminderSwitch = llDebitReminderSwitch;
        this.llCreditReminderSwitch = llCreditReminderSwitch;
        this.spinnerBillType = spinnerBillType;
        this.etReminderName = etReminderName;
        this.etAmount = etAmount;
        this.llDateContainer = llDateContainer;
        this.tvDate = tvDate;
        this.spinnerRepeatCycle = spinnerRepeatCycle;
        this.flCancelButton = flCancelButton;
        this.flDoneButton = flDoneButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes get no layout params from a
     * container and the root is left unattached; the caller must add getRoot() to a hierarchy
     * itself.
     */
    @NonNull
    public static AddNewReminderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AddNewReminderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build layout params for the
        // root from parent's type. It still returns the inflated root rather than parent, and that
        // root is what bind needs.
        View root = inflater.inflate(R.layout.add_new_reminder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AddNewReminderBinding bind(@NonNull View rootView) {
        // id always holds the last ID looked up, so after a break it names the view that was
        // missing.
        int id;
        // Labeled block: every failed lookup breaks out to the single error path below instead of
        // repeating the throw. Control cannot fall off the end, because the block ends in a
        // return.
        missingId: {
            id = R.id.toolbar;
            // findChildViewById searches the views below rootView, not rootView itself, and
            // returns null when none of them has this ID.
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.ivBackArrowAddNewReminderAct;
            ImageView ivBackArrowAddNewReminderAct = ViewBindings.findChildViewById(rootView, id);
            if (ivBackArrowAddNewReminderAct == null) {
                break missingId;
            }
            id = R.id.llDebitReminderSwitch;
            LinearLayout llDebitReminderSwitch = ViewBindings.findChildViewById(rootView, id);
            if (llDebitReminderSwitch == null) {
                break missingId;
            }
            id = R.id.llCreditReminderSwitch;
            LinearLayout llCreditReminderSwitch = ViewBindings.findChildViewById(rootView, id);
            if (llCreditReminderSwitch == null) {
                break missingId;
            }
            id = R.id.spinnerBillType;
            Spinner spinnerBillType = ViewBindings.findChildViewById(rootView, id);
            if (spinnerBillType == null) {
                break missingId;
            }
            id = R.id.etReminderName;
            EditText etReminderName = ViewBindings.findChildViewById(rootView, id);
            if (etReminderName == null) {
                break missingId;
            }
            id = R.id.etAmount;
            EditText etAmount = ViewBindings.findChildViewById(rootView, id);
            if (etAmount == null) {
                break missingId;
            }
            id = R.id.llDateContainer;
            LinearLayout llDateContainer = ViewBindings.findChildViewById(rootView, id);
            if (llDateContainer == null) {
                break missingId;
            }
            id = R.id.tvDate;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }
            id = R.id.spinnerRepeatCycle;
            Spinner spinnerRepeatCycle = ViewBindings.findChildViewById(rootView, id);
            if (spinnerRepeatCycle == null) {
                break missingId;
            }
            id = R.id.flCancelButton;
            FrameLayout flCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (flCancelButton == null) {
                break missingId;
            }
            id = R.id.flDoneButton;
            FrameLayout flDoneButton = ViewBindings.findChildViewById(rootView, id);
            if (flDoneButton == null) {
                break missingId;
            }
            // The cast needs the layout's root to be a LinearLayout. A view of any other type
            // passed to bind gets a ClassCastException here, after all twelve lookups have passed.
            return new AddNewReminderBinding((LinearLayout) rootView, toolbar, ivBackArrowAddNewReminderAct, llDebitReminderSwitch, llCreditReminderSwitch, spinnerBillType, etReminderName, etAmount, llDateContainer, tvDate, spinnerRepeatCycle, flCancelButton, flDoneButton);
        }
        // Example: if etAmount is absent, id is R.id.etAmount, and getResourceName gives its full
        // package:id/etAmount form, so the message names the exact view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
