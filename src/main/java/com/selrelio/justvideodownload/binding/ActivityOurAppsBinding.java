/*
 * Abstract data-binding holder for the activity_our_apps layout. It exposes the progress bar and
 * the recycler view as final fields, and its static inflate methods create the concrete binding
 * through ViewDataBinding, so callers reach these views without calling findViewById.
 */
package com.selrelio.justvideodownload.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.justvideodownload.R;

public abstract class ActivityOurAppsBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  protected ActivityOurAppsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressBar, RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public static ActivityOurAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the process-wide default binding component, which is the usual entry point for an
    // activity.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityOurAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The layout is inflated with no parent and is not attached, so the caller must install the
    // returned root itself, for example as the activity content.
    return (ActivityOurAppsBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_our_apps, null, false, component);
  }
}
