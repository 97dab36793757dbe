/*
 * Concrete binding for main_download, which has no variables or expressions. The constructor maps
 * the RelativeLayout root and four ID'd views into a five-slot array and passes them to the parent
 * in its parameter order. A dirty flag under the instance lock tracks only whether the empty
 * binding pass is still due: invalidateAll sets it and executeBindings clears it.
 */
package com.selrelio.justvideodownload.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;
import com.selrelio.justvideodownload.R;

public class MainDownloadBindingImpl extends MainDownloadBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot 0 is the root, so textSaveFolder, editFileName, startBtn and adViewDownload take slots
    // 1 to 4.
    sViewsWithIds.put(R.id.textSaveFolder, 1);
    sViewsWithIds.put(R.id.editFileName, 2);
    sViewsWithIds.put(R.id.startBtn, 3);
    sViewsWithIds.put(R.id.adViewDownload, 4);
  }

  // views
  @NonNull
  private final RelativeLayout rootLayout;

  /**
   * Starts nonzero so the binding counts as pending before construction finishes.
   */
  private long mDirtyFlags = -1L;

  public MainDownloadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks for 5 slots: the root plus four registered IDs.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private MainDownloadBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The order follows the parent's parameters. bindings[4] goes first as the AdView, and
    // bindings[1] goes last as the save-folder text.
    super(bindingComponent, root, 0
        , (AdView) bindings[4]
        , (TextView) bindings[2]
        , (Button) bindings[3]
        , (TextView) bindings[1]
        );
    // The cast requires the layout's root element to be a RelativeLayout.
    this.rootLayout = (RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Schedules the first pass, which does no view work and only clears the flag.
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (this.mDirtyFlags != 0L) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Written under the same lock that executeBindings uses to reset it.
      this.mDirtyFlags = 1L;
    }
    this.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With no observed fields, no change notification can trigger a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Zero means up to date, so hasPendingBindings returns false until invalidateAll runs again.
      this.mDirtyFlags = 0L;
    }
  }
}
