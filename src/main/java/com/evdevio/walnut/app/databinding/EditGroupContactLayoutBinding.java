/*
 * Binds the group-edit contact form. inflate builds it from R.layout.edit_group_contact_layout,
 * and bind checks eight child IDs in order, from groupBackgroundIV to lvSelectedContacts, before
 * handing them to the private constructor. GroupEditBinding also calls bind on the view it finds
 * under R.id.editGroupContactLayout. So bind must work on any LinearLayout that carries these IDs,
 * not only on one produced by inflate here. Lookups stop at the first missing child, and the
 * method throws an error naming it.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/** View binding over layout/edit_group_contact_layout.xml, as the view-binding generator writes it. */
public final class EditGroupContactLayoutBinding implements ViewBinding {
  /**
   * Root of the form, returned by getRoot(). When GroupEditBinding binds it, this is the view that
   * class found under R.id.editGroupContactLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView groupBackgroundIV;

  @NonNull
  public final ImageView imvPrivateGroup;

  @NonNull
  public final ImageView imvGroupPlus;

  @NonNull
  public final LinearLayout llGroupName;

  @NonNull
  public final EditText etGroupName;

  @NonNull
  public final TextView tvGroupMembers;

  @NonNull
  public final ImageView ivAddGroupMember;

  @NonNull
  public final ListView lvSelectedContacts;

  /**
   * Private, so instances come only from bind, with every argument already found non-null.
   */
  private EditGroupContactLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView groupBackgroundIV, @NonNull ImageView imvPrivateGroup, @NonNull ImageView imvGroupPlus, @NonNull LinearLayout llGroupName, @NonNull EditText etGroupName, @NonNull TextView tvGroupMembers, @NonNull ImageView ivAddGroupMember, @NonNull ListView lvSelectedContacts) {
    this.rootView = rootView;
    this.groupBackgroundIV = groupBackgroundIV;
    this.imvPrivateGroup = imvPrivateGroup;
    this.imvGroupPlus = imvGroupPlus;
    this.llGroupName = llGroupName;
    this.etGroupName = etGroupName;
    this.tvGroupMembers = tvGroupMembers;
    this.ivAddGroupMember = ivAddGroupMember;
    this.lvSelectedContacts = lvSelectedContacts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent: the root's layout_ attributes get no layout params from a container, and the caller
   * must attach getRoot() itself.
   */
  @NonNull
  public static EditGroupContactLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditGroupContactLayoutBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.edit_group_contact_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditGroupContactLayoutBinding bind(@NonNull View rootView) {
    // Holds the ID last tried, so on a break it identifies the view that was absent.
    int id;
    missingId: {
      id = R.id.groupBackgroundIV;
      ImageView groupBackgroundIV = ViewBindings.findChildViewById(rootView, id);
      if (groupBackgroundIV == null) {
        break missingId;
      }

      id = R.id.imvPrivateGroup;
      ImageView imvPrivateGroup = ViewBindings.findChildViewById(rootView, id);
      if (imvPrivateGroup == null) {
        break missingId;
      }

      id = R.id.imvGroupPlus;
      ImageView imvGroupPlus = ViewBindings.findChildViewById(rootView, id);
      if (imvGroupPlus == null) {
        break missingId;
      }

      id = R.id.llGroupName;
      LinearLayout llGroupName = ViewBindings.findChildViewById(rootView, id);
      if (llGroupName == null) {
        break missingId;
      }

      id = R.id.etGroupName;
      EditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.tvGroupMembers;
      TextView tvGroupMembers = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupMembers == null) {
        break missingId;
      }

      id = R.id.ivAddGroupMember;
      ImageView ivAddGroupMember = ViewBindings.findChildViewById(rootView, id);
      if (ivAddGroupMember == null) {
        break missingId;
      }

      // Last lookup. For example, if only lvSelectedContacts is missing, all seven earlier checks
      // pass and the message names lvSelectedContacts.
      id = R.id.lvSelectedContacts;
      ListView lvSelectedContacts = ViewBindings.findChildViewById(rootView, id);
      if (lvSelectedContacts == null) {
        break missingId;
      }

      // The LinearLayout cast runs after all lookups, so a wrong root type shows up as a
      // ClassCastException, not as a missing-ID error.
      return new EditGroupContactLayoutBinding((LinearLayout) rootView, groupBackgroundIV, imvPrivateGroup, imvGroupPlus, llGroupName, etGroupName, tvGroupMembers, ivAddGroupMember, lvSelectedContacts);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
