// View binding of layout/activity_day_zero_sms_backup.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.airbnb.lottie.LottieAnimationView;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.customviews.ErrorImageView;

/**
 * Holds the views of one screen rooted at a FrameLayout: two LinearLayout containers, an
 * ImageView, a LottieAnimationView, a ProgressBar, a Button and an ErrorImageView. The private
 * constructor means instances come only from bind.
 */
public final class ActivityDayZeroSmsBackupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout clMainBackupInProgress;

  /**
   * The layout's view for this id must be an ImageView or a subclass. bind assigns the lookup
   * result to this type, and a view of another type fails there with a ClassCastException.
   */
  @NonNull
  public final ImageView lavSmsProcessing;

  @NonNull
  public final LottieAnimationView lottieLocationLoadingGif;

  @NonNull
  public final ProgressBar pbBackupStatus;

  @NonNull
  public final LinearLayout clMainBackupDone;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final ErrorImageView eivErrorView;

  private ActivityDayZeroSmsBackupBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout clMainBackupInProgress, @NonNull ImageView lavSmsProcessing, @NonNull LottieAnimationView lottieLocationLoadingGif, @NonNull ProgressBar pbBackupStatus, @NonNull LinearLayout clMainBackupDone, @NonNull Button btnNext, @NonNull ErrorImageView eivErrorView) {
    this.rootView = rootView;
    this.clMainBackupInProgress = clMainBackupInProgress;
    this.lavSmsProcessing = lavSmsProcessing;
    this.lottieLocationLoadingGif = lottieLocationLoadingGif;
    this.pbBackupStatus = pbBackupStatus;
    this.clMainBackupDone = clMainBackupDone;
    this.btnNext = btnNext;
    this.eivErrorView = eivErrorView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDayZeroSmsBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // Path with no parent: nothing is attached, and the root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDayZeroSmsBackupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the root view, not the parent, is what bind receives; a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_day_zero_sms_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDayZeroSmsBackupBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups run in the order written. The first null breaks out with id still set to that
    // view's id, so later ids are never checked.
    missingId: {
      id = R.id.clMainBackupInProgress;
      LinearLayout clMainBackupInProgress = ViewBindings.findChildViewById(rootView, id);
      if (clMainBackupInProgress == null) {
        break missingId;
      }

      id = R.id.lavSmsProcessing;
      ImageView lavSmsProcessing = ViewBindings.findChildViewById(rootView, id);
      if (lavSmsProcessing == null) {
        break missingId;
      }

      id = R.id.lottieLocationLoadingGif;
      LottieAnimationView lottieLocationLoadingGif = ViewBindings.findChildViewById(rootView, id);
      if (lottieLocationLoadingGif == null) {
        break missingId;
      }

      id = R.id.pbBackupStatus;
      ProgressBar pbBackupStatus = ViewBindings.findChildViewById(rootView, id);
      if (pbBackupStatus == null) {
        break missingId;
      }

      id = R.id.clMainBackupDone;
      LinearLayout clMainBackupDone = ViewBindings.findChildViewById(rootView, id);
      if (clMainBackupDone == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.eivErrorView;
      ErrorImageView eivErrorView = ViewBindings.findChildViewById(rootView, id);
      if (eivErrorView == null) {
        break missingId;
      }

      // The cast requires the view handed to bind to be a FrameLayout; bind on any other root
      // fails here after all lookups pass.
      return new ActivityDayZeroSmsBackupBinding((FrameLayout) rootView, clMainBackupInProgress, lavSmsProcessing, lottieLocationLoadingGif, pbBackupStatus, clMainBackupDone, btnNext, eivErrorView);
    }
    // Only reached through a break, so id is always the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
