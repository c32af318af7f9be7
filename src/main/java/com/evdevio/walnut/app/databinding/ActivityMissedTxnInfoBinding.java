/*
 * Gives typed access to the thirteen named views of one screen, all under a LinearLayout root: a
 * toolbar container, back arrow, title and subtitle, bank logo and name, three amount TextViews, a
 * transaction RecyclerView, add and ignore Buttons and a report TextView. Both inflate overloads
 * end in bind, which performs thirteen id lookups in a fixed order. bind calls the private
 * constructor only when every lookup succeeds. A missing view stops bind at the first failed
 * lookup with a NullPointerException naming that id, so a binding instance always has all fields
 * set.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * View binding over layout/activity_missed_txn_info.xml, written by hand as the view-binding generator would write it.
 */
public final class ActivityMissedTxnInfoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * toolbar is a LinearLayout here, not a Toolbar widget, so it is found and typed as a plain
     * container.
     */
    @NonNull
    public final LinearLayout toolbar;

    @NonNull
    public final ImageView ivBackArrow;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvSubtitle;

    @NonNull
    public final ImageView ivBankLogo;

    @NonNull
    public final TextView tvBankName;

    @NonNull
    public final TextView tvAccountBalance;

    @NonNull
    public final TextView tvCalculatedBalance;

    @NonNull
    public final TextView tvMissedAmount;

    @NonNull
    public final RecyclerView rvTxnList;

    @NonNull
    public final Button btAddTxn;

    @NonNull
    public final Button btIgnore;

    @NonNull
    public final TextView tvReportError;

    /**
     * Private, and takes each view already found; it only stores them, so bind is the single place
     * that checks they exist.
     */
    private ActivityMissedTxnInfoBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout toolbar, @NonNull ImageView ivBackArrow, @NonNull TextView tvTitle, @NonNull TextView tvSubtitle, @NonNull ImageView ivBankLogo, @NonNull TextView tvBankName, @NonNull TextView tvAccountBalance, @NonNull TextView tvCalculatedBalance, @NonNull TextView tvMissedAmount, @NonNull RecyclerView rvTxnList, @NonNull Button btAddTxn, @NonNull Button btIgnore, @NonNull TextView tvReportError) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.ivBackArrow = ivBackArrow;
        this.tvTitle = tvTitle;
        this.tvSubtitle = tvSubtitle;
        this.ivBankLogo = ivBankLogo;
        this.tvBankName = tvBankName;
        this.tvAccountBalance = tvAccountBalance;
        this.tvCalculatedBalance = tvCalculatedBalance;
        this.tvMissedAmount = tvMissedAmount;
        this.rvTxnList = rvTxnList;
        this.btAddTxn = btAddTxn;
        this.btIgnore = btIgnore;
        this.tvReportError = tvReportError;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMissedTxnInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): the root is returned detached and without parent
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMissedTxnInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach stays false so the returned view is the layout root that bind expects; with a
        // parent, the root still receives layout params generated by it.
        View root = inflater.inflate(R.layout.activity_missed_txn_info, parent, false);
        // When true, parent must be non-null, since addView is called on it with no check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMissedTxnInfoBinding bind(@NonNull View rootView) {
        int id;
        // Thirteen checks share one exit: each sets id, looks the view up under the root, and
        // breaks on null. For example, if tvMissedAmount is absent, the first eight lookups
        // succeed, the ninth breaks with id equal to R.id.tvMissedAmount, and the last four are
        // never tried.
        missingId: {
            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.ivBackArrow;
            ImageView ivBackArrow = ViewBindings.findChildViewById(rootView, id);
            if (ivBackArrow == null) {
                break missingId;
            }
            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }
            id = R.id.tvSubtitle;
            TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvSubtitle == null) {
                break missingId;
            }
            id = R.id.ivBankLogo;
            ImageView ivBankLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivBankLogo == null) {
                break missingId;
            }
            id = R.id.tvBankName;
            TextView tvBankName = ViewBindings.findChildViewById(rootView, id);
            if (tvBankName == null) {
                break missingId;
            }
            id = R.id.tvAccountBalance;
            TextView tvAccountBalance = ViewBindings.findChildViewById(rootView, id);
            if (tvAccountBalance == null) {
                break missingId;
            }
            id = R.id.tvCalculatedBalance;
            TextView tvCalculatedBalance = ViewBindings.findChildViewById(rootView, id);
            if (tvCalculatedBalance == null) {
                break missingId;
            }
            id = R.id.tvMissedAmount;
            TextView tvMissedAmount = ViewBindings.findChildViewById(rootView, id);
            if (tvMissedAmount == null) {
                break missingId;
            }
            id = R.id.rvTxnList;
            RecyclerView rvTxnList = ViewBindings.findChildViewById(rootView, id);
            if (rvTxnList == null) {
                break missingId;
            }
            id = R.id.btAddTxn;
            Button btAddTxn = ViewBindings.findChildViewById(rootView, id);
            if (btAddTxn == null) {
                break missingId;
            }
            id = R.id.btIgnore;
            Button btIgnore = ViewBindings.findChildViewById(rootView, id);
            if (btIgnore == null) {
                break missingId;
            }
            id = R.id.tvReportError;
            TextView tvReportError = ViewBindings.findChildViewById(rootView, id);
            if (tvReportError == null) {
                break missingId;
            }
            // Reached only when all thirteen lookups returned views; the cast throws a
            // ClassCastException if the root passed to bind is not a LinearLayout.
            return new ActivityMissedTxnInfoBinding((LinearLayout) rootView, toolbar, ivBackArrow, tvTitle, tvSubtitle, ivBankLogo, tvBankName, tvAccountBalance, tvCalculatedBalance, tvMissedAmount, rvTxnList, btAddTxn, btIgnore, tvReportError);
        }
        // Resolves the failed id to its resource name so the message reads as the view's name
        // rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
