// View binding of layout/pl_loan_details.xml, written as the viewbinding generator writes it.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.customviews.ErrorImageView;

/**
 * Gives typed access to forty child references under a LinearLayout root, two of them nested
 * bindings: ShimmerPlLoanDetailsBinding and LayoutDisbursalAmountBreakupBinding. bind resolves
 * them in field order and returns an instance only when every one exists; otherwise it throws
 * NullPointerException naming the first missing id.
 */
public final class PlLoanDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed LinearLayout. bind looks it up first, so when several views are missing, its absence is
   * the one reported.
   */
  @NonNull
  public final LinearLayout clAppBar;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final TextView tvLanId;

  /**
   * Nested binding over the included view with id shimmerPlLoanDetails. That view must be a
   * LinearLayout, because ShimmerPlLoanDetailsBinding.bind casts it without checking.
   */
  @NonNull
  public final ShimmerPlLoanDetailsBinding shimmerPlLoanDetails;

  /**
   * Found as ErrorImageView from customviews. A view of another class under this id throws
   * ClassCastException at the assignment in bind.
   */
  @NonNull
  public final ErrorImageView eivError;

  /**
   * Only the NestedScrollView itself is held here. The text views after it are found by searching
   * rootView directly, not through this field.
   */
  @NonNull
  public final NestedScrollView nsvLoanDetails;

  @NonNull
  public final TextView tvEmiAmount;

  @NonNull
  public final TextView tvInterestRate;

  @NonNull
  public final TextView tvTenure;

  /**
   * Typed LinearLayout and looked up like any other child. This binding sets no visibility on it
   * or on any other view.
   */
  @NonNull
  public final LinearLayout clLoanClosed;

  @NonNull
  public final TextView tvLoanClosedDate;

  @NonNull
  public final LinearLayout llLoanSummary;

  @NonNull
  public final TextView tvLoanAmount;

  @NonNull
  public final LinearLayout llViewBreakup;

  @NonNull
  public final TextView tvNetDisbursalAmount;

  @NonNull
  public final ImageView ivArrow;

  /**
   * Nested binding for the view with id disbursalAmountBreakup. Its own bind needs that view to be
   * a LinearLayout holding a RecyclerView with id rvDisbursalAmountBreakup. If that RecyclerView
   * is absent, the NullPointerException comes from the nested bind and names
   * id/rvDisbursalAmountBreakup rather than an id of this layout.
   */
  @NonNull
  public final LayoutDisbursalAmountBreakupBinding disbursalAmountBreakup;

  /**
   * Held as a plain View, so bind only requires the id to exist, whatever its class.
   * viewDividerDuration and viewDividerDocuments are treated the same way.
   */
  @NonNull
  public final View viewDividerDisbursed;

  @NonNull
  public final TextView tvDisbursedOn;

  @NonNull
  public final TextView tvRepaymentDurationStartDate;

  @NonNull
  public final TextView tvRepaymentDuration;

  @NonNull
  public final LinearLayout llRepaymentDuration;

  @NonNull
  public final TextView tvDurationStartDate;

  @NonNull
  public final TextView tvDurationEndDate;

  @NonNull
  public final View viewDividerDuration;

  @NonNull
  public final LinearLayout llAutoDebitSetup;

  @NonNull
  public final TextView tvRepaymentBank;

  @NonNull
  public final TextView tvRepaymentPaymentMode;

  @NonNull
  public final LinearLayout llPersonalInsuranceAddOn;

  @NonNull
  public final TextView tvInsuredAmount;

  @NonNull
  public final TextView tvValidity;

  @NonNull
  public final TextView tvPolicyNo;

  /**
   * Typed ImageView. bind requires only that a view with this id exists and is an ImageView.
   */
  @NonNull
  public final ImageView ivCopyPolicyNo;

  @NonNull
  public final View viewDividerDocuments;

  @NonNull
  public final LinearLayout llDocuments;

  /**
   * Only the RecyclerView reference is held. This binding sets no adapter on it, so callers supply
   * one.
   */
  @NonNull
  public final RecyclerView rvGeneratedDocument;

  @NonNull
  public final LinearLayout llActions;

  /**
   * rlPreClose, rlPastLoans and rlHelpAndFaq are all typed TextView, so the views at those ids
   * must be TextView or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TextView rlPreClose;

  @NonNull
  public final TextView rlPastLoans;

  @NonNull
  public final TextView rlHelpAndFaq;

  /**
   * Private; its only caller is bind, which has already found all forty views.
   */
  private PlLoanDetailsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout clAppBar, @NonNull FrameLayout flBack, @NonNull TextView tvLanId, @NonNull ShimmerPlLoanDetailsBinding shimmerPlLoanDetails, @NonNull ErrorImageView eivError, @NonNull NestedScrollView nsvLoanDetails, @NonNull TextView tvEmiAmount, @NonNull TextView tvInterestRate, @NonNull TextView tvTenure, @NonNull LinearLayout clLoanClosed, @NonNull TextView tvLoanClosedDate, @NonNull LinearLayout llLoanSummary, @NonNull TextView tvLoanAmount, @NonNull LinearLayout llViewBreakup, @NonNull TextView tvNetDisbursalAmount, @NonNull ImageView ivArrow, @NonNull LayoutDisbursalAmountBreakupBinding disbursalAmountBreakup, @NonNull View viewDividerDisbursed, @NonNull TextView tvDisbursedOn, @NonNull TextView tvRepaymentDurationStartDate, @NonNull TextView tvRepaymentDuration, @NonNull LinearLayout llRepaymentDuration, @NonNull TextView tvDurationStartDate, @NonNull TextView tvDurationEndDate, @NonNull View viewDividerDuration, @NonNull LinearLayout llAutoDebitSetup, @NonNull TextView tvRepaymentBank, @NonNull TextView tvRepaymentPaymentMode, @NonNull LinearLayout llPersonalInsuranceAddOn, @NonNull TextView tvInsuredAmount, @NonNull TextView tvValidity, @NonNull TextView tvPolicyNo, @NonNull ImageView ivCopyPolicyNo, @NonNull View viewDividerDocuments, @NonNull LinearLayout llDocuments, @NonNull RecyclerView rvGeneratedDocument, @NonNull LinearLayout llActions, @NonNull TextView rlPreClose, @NonNull TextView rlPastLoans, @NonNull TextView rlHelpAndFaq) {
    this.rootView = rootView;
    this.clAppBar = clAppBar;
    this.flBack = flBack;
    this.tvLanId = tvLanId;
    this.shimmerPlLoanDetails = shimmerPlLoanDetails;
    this.eivError = eivError;
    this.nsvLoanDetails = nsvLoanDetails;
    this.tvEmiAmount = tvEmiAmount;
    this.tvInterestRate = tvInterestRate;
    this.tvTenure = tvTenure;
    this.clLoanClosed = clLoanClosed;
    this.tvLoanClosedDate = tvLoanClosedDate;
    this.llLoanSummary = llLoanSummary;
    this.tvLoanAmount = tvLoanAmount;
    this.llViewBreakup = llViewBreakup;
    this.tvNetDisbursalAmount = tvNetDisbursalAmount;
    this.ivArrow = ivArrow;
    this.disbursalAmountBreakup = disbursalAmountBreakup;
    this.viewDividerDisbursed = viewDividerDisbursed;
    this.tvDisbursedOn = tvDisbursedOn;
    this.tvRepaymentDurationStartDate = tvRepaymentDurationStartDate;
    this.tvRepaymentDuration = tvRepaymentDuration;
    this.llRepaymentDuration = llRepaymentDuration;
    this.tvDurationStartDate = tvDurationStartDate;
    this.tvDurationEndDate = tvDurationEndDate;
    this.viewDividerDuration = viewDividerDuration;
    this.llAutoDebitSetup = llAutoDebitSetup;
    this.tvRepaymentBank = tvRepaymentBank;
    this.tvRepaymentPaymentMode = tvRepaymentPaymentMode;
    this.llPersonalInsuranceAddOn = llPersonalInsuranceAddOn;
    this.tvInsuredAmount = tvInsuredAmount;
    this.tvValidity = tvValidity;
    this.tvPolicyNo = tvPolicyNo;
    this.ivCopyPolicyNo = ivCopyPolicyNo;
    this.viewDividerDocuments = viewDividerDocuments;
    this.llDocuments = llDocuments;
    this.rvGeneratedDocument = rvGeneratedDocument;
    this.llActions = llActions;
    this.rlPreClose = rlPreClose;
    this.rlPastLoans = rlPastLoans;
    this.rlHelpAndFaq = rlHelpAndFaq;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that bind cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static PlLoanDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlLoanDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout params and addView attaches.
    // attachToParent set with a null parent fails at addView.
    View root = inflater.inflate(R.layout.pl_loan_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlLoanDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before its lookup and breaks on null. For example, if tvTenure is
    // absent, the eight lookups before it have succeeded, id holds R.id.tvTenure, and the
    // remaining thirty-one lookups never run.
    missingId: {
      id = R.id.clAppBar;
      LinearLayout clAppBar = ViewBindings.findChildViewById(rootView, id);
      if (clAppBar == null) {
        break missingId;
      }

      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.tvLanId;
      TextView tvLanId = ViewBindings.findChildViewById(rootView, id);
      if (tvLanId == null) {
        break missingId;
      }

      id = R.id.shimmerPlLoanDetails;
      // Found as a plain View because the next step wraps it in its own binding type.
      View shimmerPlLoanDetails_ = ViewBindings.findChildViewById(rootView, id);
      if (shimmerPlLoanDetails_ == null) {
        break missingId;
      }
      // The nested bind runs in the middle of the sequence. A ClassCastException from it stops
      // bind before eivError and everything after it are looked up.
      ShimmerPlLoanDetailsBinding shimmerPlLoanDetails = ShimmerPlLoanDetailsBinding.bind(shimmerPlLoanDetails_);

      id = R.id.eivError;
      ErrorImageView eivError = ViewBindings.findChildViewById(rootView, id);
      if (eivError == null) {
        break missingId;
      }

      id = R.id.nsvLoanDetails;
      NestedScrollView nsvLoanDetails = ViewBindings.findChildViewById(rootView, id);
      if (nsvLoanDetails == null) {
        break missingId;
      }

      id = R.id.tvEmiAmount;
      TextView tvEmiAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvEmiAmount == null) {
        break missingId;
      }

      id = R.id.tvInterestRate;
      TextView tvInterestRate = ViewBindings.findChildViewById(rootView, id);
      if (tvInterestRate == null) {
        break missingId;
      }

      id = R.id.tvTenure;
      TextView tvTenure = ViewBindings.findChildViewById(rootView, id);
      if (tvTenure == null) {
        break missingId;
      }

      id = R.id.clLoanClosed;
      LinearLayout clLoanClosed = ViewBindings.findChildViewById(rootView, id);
      if (clLoanClosed == null) {
        break missingId;
      }

      id = R.id.tvLoanClosedDate;
      TextView tvLoanClosedDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanClosedDate == null) {
        break missingId;
      }

      id = R.id.llLoanSummary;
      LinearLayout llLoanSummary = ViewBindings.findChildViewById(rootView, id);
      if (llLoanSummary == null) {
        break missingId;
      }

      id = R.id.tvLoanAmount;
      TextView tvLoanAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanAmount == null) {
        break missingId;
      }

      id = R.id.llViewBreakup;
      LinearLayout llViewBreakup = ViewBindings.findChildViewById(rootView, id);
      if (llViewBreakup == null) {
        break missingId;
      }

      id = R.id.tvNetDisbursalAmount;
      TextView tvNetDisbursalAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvNetDisbursalAmount == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.disbursalAmountBreakup;
      // Found as a plain View and then handed to the nested binding.
      View disbursalAmountBreakup_ = ViewBindings.findChildViewById(rootView, id);
      if (disbursalAmountBreakup_ == null) {
        break missingId;
      }
      // The nested lookup runs here, before viewDividerDisbursed. Its failure therefore preempts
      // any later missing id of this layout.
      LayoutDisbursalAmountBreakupBinding disbursalAmountBreakup = LayoutDisbursalAmountBreakupBinding.bind(disbursalAmountBreakup_);

      id = R.id.viewDividerDisbursed;
      View viewDividerDisbursed = ViewBindings.findChildViewById(rootView, id);
      if (viewDividerDisbursed == null) {
        break missingId;
      }

      id = R.id.tvDisbursedOn;
      TextView tvDisbursedOn = ViewBindings.findChildViewById(rootView, id);
      if (tvDisbursedOn == null) {
        break missingId;
      }

      id = R.id.tvRepaymentDurationStartDate;
      TextView tvRepaymentDurationStartDate = ViewBindings.findChildViewById(rootView, id);
      if (tvRepaymentDurationStartDate == null) {
        break missingId;
      }

      id = R.id.tvRepaymentDuration;
      TextView tvRepaymentDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvRepaymentDuration == null) {
        break missingId;
      }

      id = R.id.llRepaymentDuration;
      LinearLayout llRepaymentDuration = ViewBindings.findChildViewById(rootView, id);
      if (llRepaymentDuration == null) {
        break missingId;
      }

      id = R.id.tvDurationStartDate;
      TextView tvDurationStartDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDurationStartDate == null) {
        break missingId;
      }

      id = R.id.tvDurationEndDate;
      TextView tvDurationEndDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDurationEndDate == null) {
        break missingId;
      }

      id = R.id.viewDividerDuration;
      View viewDividerDuration = ViewBindings.findChildViewById(rootView, id);
      if (viewDividerDuration == null) {
        break missingId;
      }

      id = R.id.llAutoDebitSetup;
      LinearLayout llAutoDebitSetup = ViewBindings.findChildViewById(rootView, id);
      if (llAutoDebitSetup == null) {
        break missingId;
      }

      id = R.id.tvRepaymentBank;
      TextView tvRepaymentBank = ViewBindings.findChildViewById(rootView, id);
      if (tvRepaymentBank == null) {
        break missingId;
      }

      id = R.id.tvRepaymentPaymentMode;
      TextView tvRepaymentPaymentMode = ViewBindings.findChildViewById(rootView, id);
      if (tvRepaymentPaymentMode == null) {
        break missingId;
      }

      id = R.id.llPersonalInsuranceAddOn;
      LinearLayout llPersonalInsuranceAddOn = ViewBindings.findChildViewById(rootView, id);
      if (llPersonalInsuranceAddOn == null) {
        break missingId;
      }

      id = R.id.tvInsuredAmount;
      TextView tvInsuredAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvInsuredAmount == null) {
        break missingId;
      }

      id = R.id.tvValidity;
      TextView tvValidity = ViewBindings.findChildViewById(rootView, id);
      if (tvValidity == null) {
        break missingId;
      }

      id = R.id.tvPolicyNo;
      TextView tvPolicyNo = ViewBindings.findChildViewById(rootView, id);
      if (tvPolicyNo == null) {
        break missingId;
      }

      id = R.id.ivCopyPolicyNo;
      ImageView ivCopyPolicyNo = ViewBindings.findChildViewById(rootView, id);
      if (ivCopyPolicyNo == null) {
        break missingId;
      }

      id = R.id.viewDividerDocuments;
      View viewDividerDocuments = ViewBindings.findChildViewById(rootView, id);
      if (viewDividerDocuments == null) {
        break missingId;
      }

      id = R.id.llDocuments;
      LinearLayout llDocuments = ViewBindings.findChildViewById(rootView, id);
      if (llDocuments == null) {
        break missingId;
      }

      id = R.id.rvGeneratedDocument;
      // Typed RecyclerView. bind requires only that the view exists with this id and class.
      RecyclerView rvGeneratedDocument = ViewBindings.findChildViewById(rootView, id);
      if (rvGeneratedDocument == null) {
        break missingId;
      }

      id = R.id.llActions;
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.rlPreClose;
      TextView rlPreClose = ViewBindings.findChildViewById(rootView, id);
      if (rlPreClose == null) {
        break missingId;
      }

      id = R.id.rlPastLoans;
      TextView rlPastLoans = ViewBindings.findChildViewById(rootView, id);
      if (rlPastLoans == null) {
        break missingId;
      }

      id = R.id.rlHelpAndFaq;
      TextView rlHelpAndFaq = ViewBindings.findChildViewById(rootView, id);
      if (rlHelpAndFaq == null) {
        break missingId;
      }

      // The LinearLayout cast comes after all forty lookups. A root of another type passes every
      // one of them and then throws ClassCastException here.
      return new PlLoanDetailsBinding((LinearLayout) rootView, clAppBar, flBack, tvLanId, shimmerPlLoanDetails, eivError, nsvLoanDetails, tvEmiAmount, tvInterestRate, tvTenure, clLoanClosed, tvLoanClosedDate, llLoanSummary, tvLoanAmount, llViewBreakup, tvNetDisbursalAmount, ivArrow, disbursalAmountBreakup, viewDividerDisbursed, tvDisbursedOn, tvRepaymentDurationStartDate, tvRepaymentDuration, llRepaymentDuration, tvDurationStartDate, tvDurationEndDate, viewDividerDuration, llAutoDebitSetup, tvRepaymentBank, tvRepaymentPaymentMode, llPersonalInsuranceAddOn, tvInsuredAmount, tvValidity, tvPolicyNo, ivCopyPolicyNo, viewDividerDocuments, llDocuments, rvGeneratedDocument, llActions, rlPreClose, rlPastLoans, rlHelpAndFaq);
    }
    // getResourceName gives the package:type/entry form, for example
    // com.evdevio.walnut.app:id/tvTenure, which becomes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
