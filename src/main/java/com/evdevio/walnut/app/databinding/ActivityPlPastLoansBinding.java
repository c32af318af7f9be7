// View binding of layout/activity_pl_past_loans.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * Gives direct references to the back container, the past-loans list and the empty-state layout.
 * Only bind creates instances, and only when all three views exist under the root.
 */
public final class ActivityPlPastLoansBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final RecyclerView rvPastLoans;

  @NonNull
  public final LinearLayout llEmptyView;

  /**
   * The constructor is private, so the fields are set once from bind's lookups and never
   * reassigned.
   */
  private ActivityPlPastLoansBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flBack, @NonNull RecyclerView rvPastLoans, @NonNull LinearLayout llEmptyView) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.rvPastLoans = rvPastLoans;
    this.llEmptyView = llEmptyView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlPastLoansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlPastLoansBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is called with attachToParent false so it returns this layout's root rather
    // than parent. parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_pl_past_loans, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlPastLoansBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each search, so when a lookup returns null the break leaves id
    // naming that view.
    missingId: {
      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.rvPastLoans;
      RecyclerView rvPastLoans = ViewBindings.findChildViewById(rootView, id);
      if (rvPastLoans == null) {
        break missingId;
      }

      id = R.id.llEmptyView;
      LinearLayout llEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (llEmptyView == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other type fails this cast with ClassCastException.
      return new ActivityPlPastLoansBinding((LinearLayout) rootView, flBack, rvPastLoans, llEmptyView);
    }
    // Example: if only rvPastLoans is absent, flBack is found, id becomes R.id.rvPastLoans, and
    // the message ends with package:id/rvPastLoans.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
