/*
 * Gives typed access to a list screen: a LinearLayout root with a Toolbar, a header FrameLayout, a
 * RecyclerView list, a ProgressBar and a TextView. inflate produces the view tree and passes its
 * root to bind. bind looks up the five ids in order and either constructs the binding from them or
 * throws a NullPointerException naming the first absent id. The RecyclerView type here is the one
 * imported from android.support.v7.widget, so the layout's list view must be that class or a
 * subclass.
 */
package com.evdevio.walnut.app.databinding;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/** View binding over layout/activity_inbox.xml, as the view-binding generator writes it. */
public final class ActivityInboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar AIToolbar;

  @NonNull
  public final FrameLayout headerContainer;

  @NonNull
  public final RecyclerView AIList;

  @NonNull
  public final ProgressBar AILoadingProgress;

  @NonNull
  public final TextView AINoBizSmsWES;

  private ActivityInboxBinding(@NonNull LinearLayout rootView, @NonNull Toolbar AIToolbar, @NonNull FrameLayout headerContainer, @NonNull RecyclerView AIList, @NonNull ProgressBar AILoadingProgress, @NonNull TextView AINoBizSmsWES) {
    this.rootView = rootView;
    this.AIToolbar = AIToolbar;
    this.headerContainer = headerContainer;
    this.AIList = AIList;
    this.AILoadingProgress = AILoadingProgress;
    this.AINoBizSmsWES = AINoBizSmsWES;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the caller gets a detached root to place itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Attach is false so inflate returns the layout root rather than parent; attaching is done by
    // hand when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_inbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInboxBinding bind(@NonNull View rootView) {
    int id;
    // The order of checks decides which id is reported: a missing AIToolbar is named even if every
    // later view is missing too.
    missingId: {
      id = R.id.AIToolbar;
      Toolbar AIToolbar = ViewBindings.findChildViewById(rootView, id);
      if (AIToolbar == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      FrameLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.AIList;
      RecyclerView AIList = ViewBindings.findChildViewById(rootView, id);
      if (AIList == null) {
        break missingId;
      }

      id = R.id.AILoadingProgress;
      ProgressBar AILoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (AILoadingProgress == null) {
        break missingId;
      }

      id = R.id.AINoBizSmsWES;
      TextView AINoBizSmsWES = ViewBindings.findChildViewById(rootView, id);
      if (AINoBizSmsWES == null) {
        break missingId;
      }

      return new ActivityInboxBinding((LinearLayout) rootView, AIToolbar, headerContainer, AIList, AILoadingProgress, AINoBizSmsWES);
    }
    // Runs only after a break, naming the id left in id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
