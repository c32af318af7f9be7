// View binding of layout/shimmer_pl_loan_details.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * Exposes only the LinearLayout root of shimmer_pl_loan_details and looks up no children, so bind
 * cannot fail on a missing id. MerchantDetailsBinding and PlLoanDetailsBinding build instances of
 * it from their included views.
 */
public final class ShimmerPlLoanDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ShimmerPlLoanDetailsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShimmerPlLoanDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShimmerPlLoanDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params and addView attaches.
    // attachToParent set with a null parent fails at addView.
    View root = inflater.inflate(R.layout.shimmer_pl_loan_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShimmerPlLoanDetailsBinding bind(@NonNull View rootView) {
    // No lookup touches rootView before the cast, and casting null succeeds. Without this check,
    // bind would return a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root that is not a LinearLayout throws ClassCastException here.
    return new ShimmerPlLoanDetailsBinding((LinearLayout) rootView);
  }
}
