/*
 * Binds the group edit screen, whose FrameLayout root holds a Toolbar, flBack and flDone, an
 * included contact form, and progressLayout. bind looks up each child in order. For the included
 * form, it hands the view it found to EditGroupContactLayoutBinding.bind, so the form's eight
 * inner views are checked too. The nested binding is exposed as the editGroupContactLayout field
 * rather than as a raw view.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/** View binding over layout/group_edit.xml, as the view-binding generator writes it. */
public final class GroupEditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final FrameLayout flDone;

  /**
   * Nested binding, so callers reach the form's widgets through it, for example
   * editGroupContactLayout.etGroupName.
   */
  @NonNull
  public final EditGroupContactLayoutBinding editGroupContactLayout;

  @NonNull
  public final FrameLayout progressLayout;

  private GroupEditBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar, @NonNull FrameLayout flBack, @NonNull FrameLayout flDone, @NonNull EditGroupContactLayoutBinding editGroupContactLayout, @NonNull FrameLayout progressLayout) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.flBack = flBack;
    this.flDone = flDone;
    this.editGroupContactLayout = editGroupContactLayout;
    this.progressLayout = progressLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GroupEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GroupEditBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.group_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GroupEditBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.flBack;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.flDone;
      FrameLayout flDone = ViewBindings.findChildViewById(rootView, id);
      if (flDone == null) {
        break missingId;
      }

      id = R.id.editGroupContactLayout;
      // Found as a plain View because only the nested bind needs its concrete type.
      View editGroupContactLayout = ViewBindings.findChildViewById(rootView, id);
      if (editGroupContactLayout == null) {
        break missingId;
      }
      // Runs before progressLayout is checked. A form missing one of its own children throws from
      // the nested bind with that child's ID, and a form root that is not a LinearLayout throws
      // ClassCastException there.
      EditGroupContactLayoutBinding binding_editGroupContactLayout = EditGroupContactLayoutBinding.bind(editGroupContactLayout);

      id = R.id.progressLayout;
      FrameLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      return new GroupEditBinding((FrameLayout) rootView, toolbar, flBack, flDone, binding_editGroupContactLayout, progressLayout);
    }
    // Reports only failures of this class's own five lookups; failures inside the form throw from
    // EditGroupContactLayoutBinding.bind instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
