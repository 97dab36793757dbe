/*
 * Concrete binding for activity_our_apps; the layout has no variables or expressions. The
 * constructor resolves the inflated tree into a slot array and hands the two ID'd views to the
 * parent. The dirty flag only records whether the empty binding pass is still due: invalidateAll
 * sets it, executeBindings clears it, and hasPendingBindings reads it, all under the instance
 * lock.
 */
package com.selrelio.justvideodownload.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.justvideodownload.R;

public class ActivityOurAppsBindingImpl extends ActivityOurAppsBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot numbers index the array returned by mapBindings, and slot 0 is the root. So rv_more_app
    // ends up in bindings[1] and pb_more_app in bindings[2].
    sViewsWithIds.put(R.id.rv_more_app, 1);
    sViewsWithIds.put(R.id.pb_more_app, 2);
  }

  // views
  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Starts nonzero so the binding already counts as pending before the constructor's invalidateAll
   * runs.
   */
  private long mDirtyFlags = -1L;

  public ActivityOurAppsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks for 3 slots: the root plus the two IDs registered in the static block.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }

  private ActivityOurAppsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A local field count of 0 means no observable objects are tracked for this layout.
    super(bindingComponent, root, 0
        , (ProgressBar) bindings[2]
        , (RecyclerView) bindings[1]
        );
    this.rootLayout = (ConstraintLayout) bindings[0];
    // Clears any tag on the root view, then tags the root with this binding so the binding can
    // later be found from the view.
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Schedules the first executeBindings pass; for this layout that pass only resets the dirty
    // flag.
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
      // Written under the same lock that hasPendingBindings and executeBindings use, so all three
      // see one consistent value.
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
    // With no observed fields there is nothing to react to, so a rebind is never requested here.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Zero marks the binding as up to date, and hasPendingBindings then returns false until
      // invalidateAll runs again.
      this.mDirtyFlags = 0L;
    }
  }
}
