// View binding of layout/layout_disbursal_amount_breakup.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * Holds the inflated LinearLayout root and its single RecyclerView. PlLoanDetailsBinding also
 * builds an instance through bind from the child with id disbursalAmountBreakup, so this class
 * serves both as a standalone binding and as a nested one.
 */
public final class LayoutDisbursalAmountBreakupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvDisbursalAmountBreakup;

  private LayoutDisbursalAmountBreakupBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvDisbursalAmountBreakup) {
    this.rootView = rootView;
    this.rvDisbursalAmountBreakup = rvDisbursalAmountBreakup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDisbursalAmountBreakupBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDisbursalAmountBreakupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies layout params and
    // addView does the attaching. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_disbursal_amount_breakup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDisbursalAmountBreakupBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of the labeled block leaves id set to the lookup that failed.
    missingId: {
      id = R.id.rvDisbursalAmountBreakup;
      RecyclerView rvDisbursalAmountBreakup = ViewBindings.findChildViewById(rootView, id);
      if (rvDisbursalAmountBreakup == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after the lookup succeeds, so a root of another type
      // throws ClassCastException here.
      return new LayoutDisbursalAmountBreakupBinding((LinearLayout) rootView, rvDisbursalAmountBreakup);
    }
    // getResourceName returns the full name, such as
    // com.evdevio.walnut.app:id/rvDisbursalAmountBreakup, which becomes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
