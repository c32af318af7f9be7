// View binding of layout/fd_feature_landing.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * Typed access to the fd feature landing layout: a FrameLayout holding flBack, a RecyclerView, an
 * activate TextView and flBlockingProgress. inflate builds it from R.layout.fd_feature_landing,
 * and bind checks each of the four IDs before building an instance.
 */
public final class FdFeatureLandingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final RecyclerView rvPLConfig;

  @NonNull
  public final TextView tvActivateButton;

  @NonNull
  public final FrameLayout flBlockingProgress;

  /**
   * Private, so the only way to get an instance is bind, which guarantees that all four fields are
   * non-null.
   */
  private FdFeatureLandingBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flBack, @NonNull RecyclerView rvPLConfig, @NonNull TextView tvActivateButton, @NonNull FrameLayout flBlockingProgress) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.rvPLConfig = rvPLConfig;
    this.tvActivateButton = tvActivateButton;
    this.flBlockingProgress = flBlockingProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FdFeatureLandingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with parent but attaching separately lets the root take layout params from parent,
   * while bind still receives the new FrameLayout rather than parent.
   */
  @NonNull
  public static FdFeatureLandingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fd_feature_landing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FdFeatureLandingBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any failed lookup breaks to the shared throw after it, with id naming the
    // view that was not found.
    missingId: {
      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.rvPLConfig;
      RecyclerView rvPLConfig = ViewBindings.findChildViewById(rootView, id);
      if (rvPLConfig == null) {
        break missingId;
      }

      id = R.id.tvActivateButton;
      TextView tvActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (tvActivateButton == null) {
        break missingId;
      }

      id = R.id.flBlockingProgress;
      FrameLayout flBlockingProgress = ViewBindings.findChildViewById(rootView, id);
      if (flBlockingProgress == null) {
        break missingId;
      }

      // The cast needs a FrameLayout root; any other root type throws ClassCastException once all
      // four lookups have passed.
      return new FdFeatureLandingBinding((FrameLayout) rootView, flBack, rvPLConfig, tvActivateButton, flBlockingProgress);
    }
    // For instance, a layout without flBlockingProgress leaves id at R.id.flBlockingProgress, so
    // the NullPointerException message ends with that entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
