// View binding of layout/activity_browse_all_merchants.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.customviews.ErrorImageView;

/**
 * Holds the views of one screen rooted at a LinearLayout, including a nested binding object for
 * the loading view. Instances come only from bind, via the private constructor.
 */
public final class ActivityBrowseAllMerchantsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBackArrow;

  @NonNull
  public final TextView etSearch;

  @NonNull
  public final RecyclerView rvMerchantList;

  @NonNull
  public final TextView emptyList;

  @NonNull
  public final ErrorImageView ivError;

  /**
   * A binding object rather than a View; bind builds it from the view found under
   * R.id.viewLoading.
   */
  @NonNull
  public final ViewCreditLoadingBinding viewLoading;

  private ActivityBrowseAllMerchantsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBackArrow, @NonNull TextView etSearch, @NonNull RecyclerView rvMerchantList, @NonNull TextView emptyList, @NonNull ErrorImageView ivError, @NonNull ViewCreditLoadingBinding viewLoading) {
    this.rootView = rootView;
    this.ivBackArrow = ivBackArrow;
    this.etSearch = etSearch;
    this.rvMerchantList = rvMerchantList;
    this.emptyList = emptyList;
    this.ivError = ivError;
    this.viewLoading = viewLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowseAllMerchantsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent; callers that need them
    // should use the three-argument overload.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowseAllMerchantsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that the returned view is the layout root. When
    // attachToParent is true, the root is added to parent afterwards, which needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.activity_browse_all_merchants, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowseAllMerchantsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first; a null result breaks out with that id kept, so the thrown
    // message names it.
    missingId: {
      id = R.id.ivBackArrow;
      ImageView ivBackArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivBackArrow == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextView etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvMerchantList;
      RecyclerView rvMerchantList = ViewBindings.findChildViewById(rootView, id);
      if (rvMerchantList == null) {
        break missingId;
      }

      id = R.id.emptyList;
      TextView emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.ivError;
      ErrorImageView ivError = ViewBindings.findChildViewById(rootView, id);
      if (ivError == null) {
        break missingId;
      }

      id = R.id.viewLoading;
      // Looked up as a plain View and handed to ViewCreditLoadingBinding.bind, whose result is
      // stored in viewLoading.
      View viewLoading_ = ViewBindings.findChildViewById(rootView, id);
      if (viewLoading_ == null) {
        break missingId;
      }
      ViewCreditLoadingBinding viewLoading = ViewCreditLoadingBinding.bind(viewLoading_);

      // Reached only when all six lookups succeeded; the cast fails with a ClassCastException if
      // the view passed in is not a LinearLayout.
      return new ActivityBrowseAllMerchantsBinding((LinearLayout) rootView, ivBackArrow, etSearch, rvMerchantList, emptyList, ivError, viewLoading);
    }
    // Turns the failing id into its resource name for the message; for example, a missing
    // emptyList yields a name ending in id/emptyList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
