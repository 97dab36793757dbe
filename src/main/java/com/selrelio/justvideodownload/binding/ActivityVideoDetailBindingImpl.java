/*
 * Concrete binding for activity_video_detail, with no variables. The constructor maps the tree
 * into two slots and passes the ViewPager up. The dirty flag only tracks whether the initial empty
 * pass has run: invalidateAll sets it, executeBindings clears it, and hasPendingBindings reports
 * it.
 */
package com.selrelio.justvideodownload.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.justvideodownload.R;

public class ActivityVideoDetailBindingImpl extends ActivityVideoDetailBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot 0 is the root, so vp_video_detail is stored in bindings[1].
    sViewsWithIds.put(R.id.vp_video_detail, 1);
  }

  // views
  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Nonzero at first, so the binding is reported as pending until its first pass.
   */
  private long mDirtyFlags = -1L;

  public ActivityVideoDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks for 2 slots: the root plus vp_video_detail.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private ActivityVideoDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ViewPager) bindings[1]
        );
    this.rootLayout = (ConstraintLayout) bindings[0];
    // The root's tag is cleared and then replaced with this binding by setRootTag.
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Requests the first pass, which only clears the dirty flag because nothing is bound.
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
      // Set under the instance lock shared with executeBindings, so the set and the clear cannot
      // interleave.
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
    // No observable fields are registered (count 0), so no change here can trigger a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Zero means nothing is pending, so hasPendingBindings returns false from here on.
      this.mDirtyFlags = 0L;
    }
  }
}
