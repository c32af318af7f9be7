// View binding of layout/activity_search_merchants.xml, written as the viewbinding generator writes it.
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.customviews.ErrorImageView;
import com.evdevio.walnut.app.w369.CustomSearchView;

/**
 * Gives direct references to the merchant-search screen: search view, title, recent-search and
 * catalogue lists, empty text, error image, and a nested loading binding. Instances come only from
 * bind, after all seven views are found.
 */
public final class ActivitySearchMerchantsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * CustomSearchView is a project view. The element with id csvSearchView must be of that class
   * for the returned reference to match this field's type.
   */
  @NonNull
  public final CustomSearchView csvSearchView;

  @NonNull
  public final TextView searchItemTitle;

  @NonNull
  public final RecyclerView rvRecentSearch;

  @NonNull
  public final RecyclerView rvCatalogueList;

  @NonNull
  public final TextView emptyList;

  @NonNull
  public final ErrorImageView errorSearchView;

  /**
   * Although named progressBar, this field is a ViewCreditLoadingBinding wrapping an included
   * layout. Access that layout's inner views through it.
   */
  @NonNull
  public final ViewCreditLoadingBinding progressBar;

  /**
   * The constructor is private, so bind is the only caller and every argument has already passed
   * its lookup.
   */
  private ActivitySearchMerchantsBinding(@NonNull LinearLayout rootView, @NonNull CustomSearchView csvSearchView, @NonNull TextView searchItemTitle, @NonNull RecyclerView rvRecentSearch, @NonNull RecyclerView rvCatalogueList, @NonNull TextView emptyList, @NonNull ErrorImageView errorSearchView, @NonNull ViewCreditLoadingBinding progressBar) {
    this.rootView = rootView;
    this.csvSearchView = csvSearchView;
    this.searchItemTitle = searchItemTitle;
    this.rvRecentSearch = rvRecentSearch;
    this.rvCatalogueList = rvCatalogueList;
    this.emptyList = emptyList;
    this.errorSearchView = errorSearchView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout passed to bind. This is the view to set as content.
    return rootView;
  }

  @NonNull
  public static ActivitySearchMerchantsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchMerchantsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is given attachToParent false so it returns this layout's root rather than
    // parent. Attaching happens below only when asked.
    View root = inflater.inflate(R.layout.activity_search_merchants, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchMerchantsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id first, so a null lookup breaks out with id naming the missing view.
    // The lookups run in the order of the fields.
    missingId: {
      id = R.id.csvSearchView;
      CustomSearchView csvSearchView = ViewBindings.findChildViewById(rootView, id);
      if (csvSearchView == null) {
        break missingId;
      }

      id = R.id.searchItemTitle;
      TextView searchItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (searchItemTitle == null) {
        break missingId;
      }

      id = R.id.rvRecentSearch;
      RecyclerView rvRecentSearch = ViewBindings.findChildViewById(rootView, id);
      if (rvRecentSearch == null) {
        break missingId;
      }

      id = R.id.rvCatalogueList;
      RecyclerView rvCatalogueList = ViewBindings.findChildViewById(rootView, id);
      if (rvCatalogueList == null) {
        break missingId;
      }

      id = R.id.emptyList;
      TextView emptyList = ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.errorSearchView;
      ErrorImageView errorSearchView = ViewBindings.findChildViewById(rootView, id);
      if (errorSearchView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // This finds only the root view of the include. Its children are checked when
      // ViewCreditLoadingBinding.bind runs on the next line.
      View progressBar_ = ViewBindings.findChildViewById(rootView, id);
      if (progressBar_ == null) {
        break missingId;
      }
      // Any failure inside the nested bind surfaces here, after the six earlier views have already
      // been found.
      ViewCreditLoadingBinding progressBar = ViewCreditLoadingBinding.bind(progressBar_);

      // The root must be a LinearLayout. Any other type fails with ClassCastException at this
      // cast.
      return new ActivitySearchMerchantsBinding((LinearLayout) rootView, csvSearchView, searchItemTitle, rvRecentSearch, rvCatalogueList, emptyList, errorSearchView, progressBar);
    }
    // Example: if emptyList is absent, the four views before it are found, id becomes
    // R.id.emptyList, and the message ends with package:id/emptyList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
