/*
 * Abstract data-binding holder for the browser fragment layout. It exposes the URL field, the
 * action image, the progress bar, the web view and the home, reload and download controls as final
 * fields. The constructor takes fourteen views from the implementation and stores ten of them,
 * several under names that differ from their parameter names. The static inflate methods accept a
 * container so that a fragment can inflate into its parent.
 */
package com.selrelio.justvideodownload.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selrelio.justvideodownload.R;

public abstract class FragmentBrowserBinding extends ViewDataBinding {
  /**
   * Holds the view with ID action.
   */
  @NonNull
  public final ImageView actionImage;

  @NonNull
  public final ProgressBar browserProgress;

  @NonNull
  public final CardView downloadCard;

  /**
   * Holds the image view passed in as ivHomeDownload.
   */
  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final CardView homeCard;

  /**
   * Holds the view passed in as iconHome, which the implementation takes from the home slot, not
   * from iv_home.
   */
  @NonNull
  public final ImageView homeIcon;

  /**
   * Holds the image view passed in as ivHomeMore.
   */
  @NonNull
  public final ImageView moreIcon;

  @NonNull
  public final CardView reloadCard;

  @NonNull
  public final EditText urlText;

  @NonNull
  public final WebView webView;

  /**
   * The parameters keep the order the implementation passes its slots in, so a change here must be
   * matched by the casts in FragmentBrowserBindingImpl.
   */
  protected FragmentBrowserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView actionImage, ProgressBar browserProgress, CardView cvHome, CardView cvHomeDownload,
      CardView cvHomeReload, ImageView iconHome, ImageView ivHome, ImageView ivHomeDownload,
      ImageView ivHomeMore, ImageView ivHomeReload, LinearLayout llHomeTop, EditText urlText,
      View view, WebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionImage = actionImage;
    this.browserProgress = browserProgress;
    // The card fields are assigned from differently named parameters: cvHomeDownload becomes
    // downloadCard, cvHome becomes homeCard and cvHomeReload becomes reloadCard.
    this.downloadCard = cvHomeDownload;
    this.homeCard = cvHome;
    this.reloadCard = cvHomeReload;
    this.homeIcon = iconHome;
    this.moreIcon = ivHomeMore;
    this.downloadIcon = ivHomeDownload;
    this.urlText = urlText;
    this.webView = webView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, boolean inflateContainer) {
    // Passes the default binding component on; inflateContainer controls whether the root is
    // attached to the container.
    return inflate(inflater, container, inflateContainer, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, boolean inflateContainer, @Nullable Object component) {
    // The container supplies the root's layout parameters even when inflateContainer is false,
    // which is how fragments normally inflate.
    return (FragmentBrowserBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_browser, container, inflateContainer, component);
  }
}
