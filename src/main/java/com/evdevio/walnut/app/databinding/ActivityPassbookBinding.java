// View binding of layout/activity_passbook.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Holds direct references to the views of the passbook screen. Callers read these fields instead
 * of repeating id lookups. Instances come only from bind, which first checks that every required
 * view exists.
 */
public final class ActivityPassbookBinding implements ViewBinding {
  /**
   * This is the outermost view of the tree. bind casts the given root to LinearLayout, so a root
   * of any other type fails with ClassCastException rather than with the missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final TextView tvSubTitleText;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final View divider;

  @NonNull
  public final RecyclerView rvPassbookList;

  @NonNull
  public final LinearLayout llEmptyView;

  @NonNull
  public final ErrorImageView ivError;

  /**
   * This field is a nested binding for an included layout, not a plain view. bind finds the
   * include's root by id and passes it to ViewCreditLoadingBinding.bind, whose own checks run at
   * that point.
   */
  @NonNull
  public final ViewCreditLoadingBinding viewLoading;

  private ActivityPassbookBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flBack, @NonNull TextView tvSubTitleText, @NonNull TextView tvSubTitle, @NonNull View divider, @NonNull RecyclerView rvPassbookList, @NonNull LinearLayout llEmptyView, @NonNull ErrorImageView ivError, @NonNull ViewCreditLoadingBinding viewLoading) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.tvSubTitleText = tvSubTitleText;
    this.tvSubTitle = tvSubTitle;
    this.divider = divider;
    this.rvPassbookList = rvPassbookList;
    this.llEmptyView = llEmptyView;
    this.ivError = ivError;
    this.viewLoading = viewLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPassbookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPassbookBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with attachToParent set to false. The call then returns the
    // layout root rather than parent, while parent can still supply layout params.
    View root = inflater.inflate(R.layout.activity_passbook, parent, false);
    if (attachToParent) {
      // parent is dereferenced here, so calling with attachToParent true and a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPassbookBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching. The first null result breaks out of this block
    // with id naming the missing view, so the lookup order decides which view is reported when
    // several are absent.
    missingId: {
      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.tvSubTitleText;
      TextView tvSubTitleText = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitleText == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.rvPassbookList;
      RecyclerView rvPassbookList = ViewBindings.findChildViewById(rootView, id);
      if (rvPassbookList == null) {
        break missingId;
      }

      id = R.id.llEmptyView;
      LinearLayout llEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (llEmptyView == null) {
        break missingId;
      }

      id = R.id.ivError;
      ErrorImageView ivError = ViewBindings.findChildViewById(rootView, id);
      if (ivError == null) {
        break missingId;
      }

      id = R.id.viewLoading;
      View viewLoading_ = ViewBindings.findChildViewById(rootView, id);
      if (viewLoading_ == null) {
        break missingId;
      }
      ViewCreditLoadingBinding viewLoading = ViewCreditLoadingBinding.bind(viewLoading_);

      return new ActivityPassbookBinding((LinearLayout) rootView, flBack, tvSubTitleText, tvSubTitle, divider, rvPassbookList, llEmptyView, ivError, viewLoading);
    }
    // Example: if only tvSubTitle is absent, flBack and tvSubTitleText are found first. id is then
    // R.id.tvSubTitle, and the message ends with a name of the form package:id/tvSubTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
