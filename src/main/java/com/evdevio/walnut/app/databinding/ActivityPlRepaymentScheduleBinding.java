// View binding of layout/activity_pl_repayment_schedule.xml, written as the viewbinding generator writes it.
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
 * Gives direct references to the back container and the repayment-schedule list. bind builds an
 * instance only after confirming that both views exist under the root.
 */
public final class ActivityPlRepaymentScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final RecyclerView rvRepaymentsSchedule;

  /**
   * The constructor is private, so bind is the only entry point and both fields are always
   * non-null.
   */
  private ActivityPlRepaymentScheduleBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flBack, @NonNull RecyclerView rvRepaymentsSchedule) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.rvRepaymentsSchedule = rvRepaymentsSchedule;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlRepaymentScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlRepaymentScheduleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so the returned view is the layout root, not parent.
    // parent only informs layout params here.
    View root = inflater.inflate(R.layout.activity_pl_repayment_schedule, parent, false);
    if (attachToParent) {
      // A null parent together with attachToParent true throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlRepaymentScheduleBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id before searching, so a break reports the first view that was not
    // found.
    missingId: {
      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.rvRepaymentsSchedule;
      RecyclerView rvRepaymentsSchedule = ViewBindings.findChildViewById(rootView, id);
      if (rvRepaymentsSchedule == null) {
        break missingId;
      }

      // This cast throws ClassCastException when the root is not a LinearLayout.
      return new ActivityPlRepaymentScheduleBinding((LinearLayout) rootView, flBack, rvRepaymentsSchedule);
    }
    // Example: if rvRepaymentsSchedule is absent, the message ends with a name of the form
    // package:id/rvRepaymentsSchedule.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
