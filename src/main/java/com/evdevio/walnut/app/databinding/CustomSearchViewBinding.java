// View binding of layout/custom_search_view.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;

/**
 * Unlike the other bindings, this layout is inflated into an existing parent, and that parent
 * becomes the root. The binding therefore owns no top-level view of its own.
 */
public final class CustomSearchViewBinding implements ViewBinding {
  /**
   * Typed as plain View because it is whatever container was passed in, not a node of the inflated
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView ivLeft;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivRight;

  private CustomSearchViewBinding(@NonNull View rootView, @NonNull ImageView ivLeft, @NonNull EditText etSearch, @NonNull ImageView ivRight) {
    this.rootView = rootView;
    this.ivLeft = ivLeft;
    this.etSearch = etSearch;
    this.ivRight = ivRight;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomSearchViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Fails fast with the message "parent": bind below searches inside parent for the children, so
    // without one there is nothing to search.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout's views to a non-null parent, which is what
    // lets bind(parent) find them.
    inflater.inflate(R.layout.custom_search_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CustomSearchViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ivLeft;
      ImageView ivLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivLeft == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ivRight;
      ImageView ivRight = ViewBindings.findChildViewById(rootView, id);
      if (ivRight == null) {
        break missingId;
      }

      // No cast: rootView is stored as given, so bind accepts any view whose descendants carry the
      // three IDs.
      return new CustomSearchViewBinding(rootView, ivLeft, etSearch, ivRight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
