/*
 * Abstract data-binding holder for the dialog_common_alert layout. It is built from all four of
 * the dialog's views but exposes only the OK button. The static inflate methods create the
 * concrete binding through ViewDataBinding using the default component.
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

import com.selrelio.justvideodownload.R;

public abstract class DialogCommonAlertBinding extends ViewDataBinding {
  @NonNull
  public final Button okButton;

  /**
   * The parameter order follows the implementation's slot casts: cancel, OK, message, then title.
   */
  protected DialogCommonAlertBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button cancelButton, Button okButton, TextView messageText, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.okButton = okButton;
  }

  @NonNull
  public static DialogCommonAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogCommonAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the dialog that uses it must set the returned
    // root as its content.
    return (DialogCommonAlertBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_common_alert, null, false, component);
  }
}
