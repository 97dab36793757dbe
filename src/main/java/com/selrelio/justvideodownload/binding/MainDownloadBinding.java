/*
 * Abstract data-binding holder for the main_download layout. It exposes a Google Mobile Ads
 * AdView, the file-name and save-folder text views and the start button. Its static inflate
 * methods create the concrete binding through ViewDataBinding with no parent.
 */
package com.selrelio.justvideodownload.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;
import com.selrelio.justvideodownload.R;

public abstract class MainDownloadBinding extends ViewDataBinding {
  /**
   * Holds the AdView taken from the adViewDownload slot.
   */
  @NonNull
  public final AdView adView;

  /**
   * Holds the view with ID editFileName, typed here as a TextView.
   */
  @NonNull
  public final TextView fileNameText;

  @NonNull
  public final Button startButton;

  @NonNull
  public final TextView saveFolderText;

  /**
   * The parameters arrive in the implementation's cast order and are stored under shorter field
   * names: adViewDownload becomes adView and startBtn becomes startButton.
   */
  protected MainDownloadBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AdView adViewDownload, TextView editFileName, Button startBtn, TextView textSaveFolder) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adView = adViewDownload;
    this.fileNameText = editFileName;
    this.startButton = startBtn;
    this.saveFolderText = textSaveFolder;
  }

  @NonNull
  public static MainDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default binding component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static MainDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated without a parent and not attached, so the caller must install the returned root.
    return (MainDownloadBinding)ViewDataBinding.inflateInternal(inflater, R.layout.main_download, null, false, component);
  }
}
