/*
 * Concrete binding for dialog_common_alert, which has no variables or expressions. The constructor
 * maps the LinearLayout root and four ID'd views into a slot array and passes them up in the
 * parent's parameter order. A dirty flag guarded by the instance lock tracks whether the empty
 * binding pass is still due.
 */
package com.selrelio.justvideodownload.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrelio.justvideodownload.R;

public class DialogCommonAlertBindingImpl extends DialogCommonAlertBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot 0 is the root, so the title, message, OK and cancel views take slots 1 to 4 in that
    // order.
    sViewsWithIds.put(R.id.tv_common_alert_title, 1);
    sViewsWithIds.put(R.id.tv_common_alert_message, 2);
    sViewsWithIds.put(R.id.btn_common_alert_ok, 3);
    sViewsWithIds.put(R.id.btn_common_alert_cancel, 4);
  }

  // views
  @NonNull
  private final LinearLayout rootLayout;

  /**
   * Begins nonzero so the binding reads as pending before any pass has run.
   */
  private long mDirtyFlags = -1L;

  public DialogCommonAlertBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks for 5 slots: the root plus the four IDs above.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private DialogCommonAlertBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The slots are passed out of order to match the parent's parameter list: bindings[4] (cancel)
    // comes first and bindings[1] (title) comes last.
    super(bindingComponent, root, 0
        , (Button) bindings[4]
        , (Button) bindings[3]
        , (TextView) bindings[2]
        , (TextView) bindings[1]
        );
    // The cast requires the layout's root element to be a LinearLayout.
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Triggers the first pass, which does no view work and only resets the dirty flag.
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
      // Updated under the lock that executeBindings and hasPendingBindings also take.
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
    // Nothing observable is tracked, so field changes never cause a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Clearing the flag ends the pending state until the next invalidateAll.
      this.mDirtyFlags = 0L;
    }
  }
}
