/*
 * View binding for the tab_view_layout layout. The inflate overloads build the view tree and pass
 * it to bind, which finds the title and subtitle TextViews by id and wraps them together with the
 * root LinearLayout. bind throws if either view is missing, naming the id it could not find.
 */
package com.evdevio.walnut.app.components.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdevio.walnut.app.components.R;

import binding.ShopFragAction;

import bindingutil.ViewBindings;

public final class TabViewLayoutBinding implements ShopFragAction {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView TVLSubtitle;

  @NonNull
  public final TextView TVLTitle;

  private TabViewLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView TVLSubtitle,
      @NonNull TextView TVLTitle) {
    this.rootView = rootView;
    this.TVLSubtitle = TVLSubtitle;
    this.TVLTitle = TVLTitle;
  }

  /**
   * Supplies the root view for the ShopFragAction interface.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabViewLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so that the layout root, not the parent, is
    // returned. Attaching is done by addView instead, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.tab_view_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabViewLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that was not
    // found. The success path returns inside the block, so the code after it runs only on a miss.
    missingId: {
      id = R.id.TVLSubtitle;
      TextView TVLSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (TVLSubtitle == null) {
        break missingId;
      }

      id = R.id.TVLTitle;
      TextView TVLTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (TVLTitle == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new TabViewLayoutBinding((LinearLayout) rootView, TVLSubtitle, TVLTitle);
    }
    // getResourceName gives the full package:type/name form of the missing id for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
