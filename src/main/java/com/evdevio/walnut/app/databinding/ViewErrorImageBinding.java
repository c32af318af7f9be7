/*
 * Gives typed access to an error view: a root LinearLayout holding an image and three text views
 * for info, sub-info and an action. inflate builds the tree and passes it to bind. bind finds the
 * four children by id in order and builds the binding only if all exist; otherwise it throws with
 * the name of the first missing id.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/** View binding over layout/view_error_image.xml, as the view-binding generator writes it. */
public final class ViewErrorImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivErrorImage;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvSubInfo;

  @NonNull
  public final TextView tvAction;

  /**
   * Private, so instances come only from bind or the inflate methods, after every view was found.
   */
  private ViewErrorImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivErrorImage,
      @NonNull TextView tvInfo, @NonNull TextView tvSubInfo, @NonNull TextView tvAction) {
    this.rootView = rootView;
    this.ivErrorImage = ivErrorImage;
    this.tvInfo = tvInfo;
    this.tvSubInfo = tvSubInfo;
    this.tvAction = tvAction;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewErrorImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewErrorImageBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the root; with attachToParent true the addView below does it,
    // and parent must then be non-null.
    View root = inflater.inflate(R.layout.view_error_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewErrorImageBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks here with id still set to that view, which the message after the
    // block reports.
    missingId: {
      id = R.id.ivErrorImage;
      ImageView ivErrorImage = ViewBindings.findChildViewById(rootView, id);
      if (ivErrorImage == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvSubInfo;
      TextView tvSubInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSubInfo == null) {
        break missingId;
      }

      id = R.id.tvAction;
      TextView tvAction = ViewBindings.findChildViewById(rootView, id);
      if (tvAction == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ViewErrorImageBinding((LinearLayout) rootView, ivErrorImage, tvInfo, tvSubInfo, tvAction);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
