/*
 * Abstract data-binding holder for activity_video_detail; it exposes the layout's ViewPager as a
 * final field. The static inflate methods go through ViewDataBinding, which returns the concrete
 * implementation for this layout.
 */
package com.selrelio.justvideodownload.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.justvideodownload.R;

public abstract class ActivityVideoDetailBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager viewPager;

  protected ActivityVideoDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.viewPager = viewPager;
  }

  @NonNull
  public static ActivityVideoDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes the default binding component on to the two-argument overload.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent and without attaching, so the caller must place the returned root,
    // for example as the activity content.
    return (ActivityVideoDetailBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_video_detail, null, false, component);
  }
}
