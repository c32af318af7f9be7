// View binding of layout/activity_pl_transaction_details.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Gives direct references to the loan transaction screen's back container, status image, amount
 * and status texts, and details list. bind checks all five views and then creates the instance.
 */
public final class ActivityPlTransactionDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final ImageView imvStatus;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final RecyclerView rvDetails;

  /**
   * The constructor is private, so instances exist only after bind has found all five views, and
   * each field is assigned once.
   */
  private ActivityPlTransactionDetailsBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flBack, @NonNull ImageView imvStatus, @NonNull TextView tvAmount, @NonNull TextView tvStatus, @NonNull RecyclerView rvDetails) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.imvStatus = imvStatus;
    this.tvAmount = tvAmount;
    this.tvStatus = tvStatus;
    this.rvDetails = rvDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout given to bind. Use it as the activity content view.
    return rootView;
  }

  @NonNull
  public static ActivityPlTransactionDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlTransactionDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false on this call, so the inflater returns the layout root instead
    // of parent while still using parent for layout params.
    View root = inflater.inflate(R.layout.activity_pl_transaction_details, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and no parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlTransactionDetailsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search, so leaving the block by break keeps the id of the view that
    // was missing. Earlier lookups take priority when several views are absent.
    missingId: {
      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.imvStatus;
      ImageView imvStatus = ViewBindings.findChildViewById(rootView, id);
      if (imvStatus == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.rvDetails;
      RecyclerView rvDetails = ViewBindings.findChildViewById(rootView, id);
      if (rvDetails == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other type fails with
      // ClassCastException.
      return new ActivityPlTransactionDetailsBinding((LinearLayout) rootView, flBack, imvStatus, tvAmount, tvStatus, rvDetails);
    }
    // Example: if tvAmount and rvDetails are both absent, flBack and imvStatus are found and the
    // search stops at tvAmount. Only package:id/tvAmount is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
