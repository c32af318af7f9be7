/*
 * Gives typed access to a web page screen: a LinearLayout root with a Toolbar, back, share and
 * close FrameLayouts, a title TextView, a WebView, a ProgressBar and an ErrorImageView. Callers
 * obtain it through inflate, which inflates the layout and passes the root to bind, or through
 * bind on a root they already inflated. bind finds all eight views by id under that root before
 * constructing, so a binding never holds a null field. A missing id ends in a NullPointerException
 * that names it.
 */
package com.evdevio.walnut.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.customviews.ErrorImageView;

/** View binding over layout/activity_fetch_and_load_webview.xml, as the view-binding generator writes it. */
public final class ActivityFetchAndLoadWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final FrameLayout flShare;

  @NonNull
  public final FrameLayout flClose;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ErrorImageView eivError;

  private ActivityFetchAndLoadWebviewBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull FrameLayout flBack, @NonNull TextView tvTitle, @NonNull FrameLayout flShare, @NonNull FrameLayout flClose, @NonNull WebView webView, @NonNull ProgressBar progress, @NonNull ErrorImageView eivError) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.flBack = flBack;
    this.tvTitle = tvTitle;
    this.flShare = flShare;
    this.flClose = flClose;
    this.webView = webView;
    this.progress = progress;
    this.eivError = eivError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFetchAndLoadWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFetchAndLoadWebviewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attach false returns the layout root for bind. A given parent only lends
    // layout params, and the root is added to it below if attachToParent is true, which then
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_fetch_and_load_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFetchAndLoadWebviewBinding bind(@NonNull View rootView) {
    int id;
    // The block is exited by break on the first failed lookup, with id already set to that
    // lookup's id; for example, if toolbar and webView are both absent, only toolbar is reported.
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

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.flShare;
      FrameLayout flShare = ViewBindings.findChildViewById(rootView, id);
      if (flShare == null) {
        break missingId;
      }

      id = R.id.flClose;
      FrameLayout flClose = ViewBindings.findChildViewById(rootView, id);
      if (flClose == null) {
        break missingId;
      }

      id = R.id.webView;
      // The WebView is found like any other view and is required, so a layout without R.id.webView
      // cannot be bound.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.eivError;
      ErrorImageView eivError = ViewBindings.findChildViewById(rootView, id);
      if (eivError == null) {
        break missingId;
      }

      // All eight were found; the root cast requires the view passed to bind to be a LinearLayout.
      return new ActivityFetchAndLoadWebviewBinding((LinearLayout) rootView, toolbar, flBack, tvTitle, flShare, flClose, webView, progress, eivError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
