// View binding of layout/merchant_details.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.customviews.ErrorImageView;

/**
 * Gives typed access to fifteen children under a FrameLayout root, one of them wrapped as a nested
 * ShimmerPlLoanDetailsBinding. bind fills every field or throws.
 */
public final class MerchantDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * groupContentView is the first lookup in bind, so when several views are missing, its absence
   * is the one reported.
   */
  @NonNull
  public final LinearLayout groupContentView;

  @NonNull
  public final ImageView ivMerchantImage;

  /**
   * flClose and flShare are exposed as FrameLayout containers. The binding holds no reference to
   * anything inside them.
   */
  @NonNull
  public final FrameLayout flClose;

  @NonNull
  public final FrameLayout flShare;

  @NonNull
  public final TextView tvNoCost;

  @NonNull
  public final LinearLayout cardOfferDetails;

  @NonNull
  public final TextView tvOfferTitle;

  /**
   * llCouponCodeContainer, tvOfferCode and tvOfferCopyCode are each found by searching under
   * rootView, not under this container. The binding therefore records no nesting between them.
   */
  @NonNull
  public final LinearLayout llCouponCodeContainer;

  @NonNull
  public final TextView tvOfferCode;

  @NonNull
  public final TextView tvOfferCopyCode;

  @NonNull
  public final TextView tvOfferMessage;

  @NonNull
  public final LinearLayout llStepContainer;

  @NonNull
  public final Button btnBottomAction;

  /**
   * Nested binding over the included view with id shimmerProgress.
   * ShimmerPlLoanDetailsBinding.bind does no lookups and only casts that view to LinearLayout, so
   * an included root of another type throws ClassCastException.
   */
  @NonNull
  public final ShimmerPlLoanDetailsBinding shimmerProgress;

  /**
   * findChildViewById returns the view cast to ErrorImageView. A view of another class under this
   * id throws ClassCastException at the assignment in bind.
   */
  @NonNull
  public final ErrorImageView errorStateView;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private MerchantDetailsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout groupContentView, @NonNull ImageView ivMerchantImage, @NonNull FrameLayout flClose, @NonNull FrameLayout flShare, @NonNull TextView tvNoCost, @NonNull LinearLayout cardOfferDetails, @NonNull TextView tvOfferTitle, @NonNull LinearLayout llCouponCodeContainer, @NonNull TextView tvOfferCode, @NonNull TextView tvOfferCopyCode, @NonNull TextView tvOfferMessage, @NonNull LinearLayout llStepContainer, @NonNull Button btnBottomAction, @NonNull ShimmerPlLoanDetailsBinding shimmerProgress, @NonNull ErrorImageView errorStateView) {
    this.rootView = rootView;
    this.groupContentView = groupContentView;
    this.ivMerchantImage = ivMerchantImage;
    this.flClose = flClose;
    this.flShare = flShare;
    this.tvNoCost = tvNoCost;
    this.cardOfferDetails = cardOfferDetails;
    this.tvOfferTitle = tvOfferTitle;
    this.llCouponCodeContainer = llCouponCodeContainer;
    this.tvOfferCode = tvOfferCode;
    this.tvOfferCopyCode = tvOfferCopyCode;
    this.tvOfferMessage = tvOfferMessage;
    this.llStepContainer = llStepContainer;
    this.btnBottomAction = btnBottomAction;
    this.shimmerProgress = shimmerProgress;
    this.errorStateView = errorStateView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MerchantDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MerchantDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params and addView attaches.
    // attachToParent set with a null parent fails at addView.
    View root = inflater.inflate(R.layout.merchant_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MerchantDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. For example, if tvOfferCode is absent, the eight views before it
    // have already been found, id now holds R.id.tvOfferCode, and the break skips everything after
    // it.
    missingId: {
      id = R.id.groupContentView;
      LinearLayout groupContentView = ViewBindings.findChildViewById(rootView, id);
      if (groupContentView == null) {
        break missingId;
      }

      id = R.id.ivMerchantImage;
      ImageView ivMerchantImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMerchantImage == null) {
        break missingId;
      }

      id = R.id.flClose;
      FrameLayout flClose = ViewBindings.findChildViewById(rootView, id);
      if (flClose == null) {
        break missingId;
      }

      id = R.id.flShare;
      FrameLayout flShare = ViewBindings.findChildViewById(rootView, id);
      if (flShare == null) {
        break missingId;
      }

      id = R.id.tvNoCost;
      TextView tvNoCost = ViewBindings.findChildViewById(rootView, id);
      if (tvNoCost == null) {
        break missingId;
      }

      id = R.id.cardOfferDetails;
      LinearLayout cardOfferDetails = ViewBindings.findChildViewById(rootView, id);
      if (cardOfferDetails == null) {
        break missingId;
      }

      id = R.id.tvOfferTitle;
      TextView tvOfferTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOfferTitle == null) {
        break missingId;
      }

      id = R.id.llCouponCodeContainer;
      LinearLayout llCouponCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (llCouponCodeContainer == null) {
        break missingId;
      }

      id = R.id.tvOfferCode;
      TextView tvOfferCode = ViewBindings.findChildViewById(rootView, id);
      if (tvOfferCode == null) {
        break missingId;
      }

      id = R.id.tvOfferCopyCode;
      TextView tvOfferCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (tvOfferCopyCode == null) {
        break missingId;
      }

      id = R.id.tvOfferMessage;
      TextView tvOfferMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvOfferMessage == null) {
        break missingId;
      }

      id = R.id.llStepContainer;
      LinearLayout llStepContainer = ViewBindings.findChildViewById(rootView, id);
      if (llStepContainer == null) {
        break missingId;
      }

      id = R.id.btnBottomAction;
      Button btnBottomAction = ViewBindings.findChildViewById(rootView, id);
      if (btnBottomAction == null) {
        break missingId;
      }

      id = R.id.shimmerProgress;
      // Found as a plain View because the next step wraps it in its own binding type.
      View shimmerProgress_ = ViewBindings.findChildViewById(rootView, id);
      if (shimmerProgress_ == null) {
        break missingId;
      }
      // This nested bind runs before errorStateView is checked, so a ClassCastException from it is
      // raised before any missing errorStateView would be reported.
      ShimmerPlLoanDetailsBinding shimmerProgress = ShimmerPlLoanDetailsBinding.bind(shimmerProgress_);

      id = R.id.errorStateView;
      ErrorImageView errorStateView = ViewBindings.findChildViewById(rootView, id);
      if (errorStateView == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all fifteen children are found, so a root of another
      // type fails here with ClassCastException.
      return new MerchantDetailsBinding((FrameLayout) rootView, groupContentView, ivMerchantImage, flClose, flShare, tvNoCost, cardOfferDetails, tvOfferTitle, llCouponCodeContainer, tvOfferCode, tvOfferCopyCode, tvOfferMessage, llStepContainer, btnBottomAction, shimmerProgress, errorStateView);
    }
    // getResourceName gives the package:type/entry form, for example
    // com.evdevio.walnut.app:id/tvOfferCode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
