/*
 * Concrete binding for fragment_browser, which has no variables or expressions. The constructor
 * maps the RelativeLayout root and fourteen ID'd views into a fifteen-slot array and passes them
 * to the parent in its parameter order. A dirty flag guarded by the instance lock only records
 * whether the empty binding pass is still due.
 */
package com.selrelio.justvideodownload.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrelio.justvideodownload.R;

public class FragmentBrowserBindingImpl extends FragmentBrowserBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot 0 is the root, so these IDs fill slots 1 through 14. For example, action is slot 4 and
    // webView is slot 8.
    sViewsWithIds.put(R.id.ll_home_top, 1);
    sViewsWithIds.put(R.id.home, 2);
    sViewsWithIds.put(R.id.urlText, 3);
    sViewsWithIds.put(R.id.action, 4);
    sViewsWithIds.put(R.id.iv_home_more, 5);
    sViewsWithIds.put(R.id.browserProgress, 6);
    sViewsWithIds.put(R.id.view, 7);
    sViewsWithIds.put(R.id.webView, 8);
    sViewsWithIds.put(R.id.cv_home, 9);
    sViewsWithIds.put(R.id.iv_home, 10);
    sViewsWithIds.put(R.id.cv_home_reload, 11);
    sViewsWithIds.put(R.id.iv_home_reload, 12);
    sViewsWithIds.put(R.id.cv_home_download, 13);
    sViewsWithIds.put(R.id.iv_home_download, 14);
  }

  // views
  @NonNull
  private final RelativeLayout rootLayout;

  /**
   * Nonzero at construction, so hasPendingBindings returns true before the first pass.
   */
  private long mDirtyFlags = -1L;

  public FragmentBrowserBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks for 15 slots: the root plus 14 registered IDs.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
  }

  private FragmentBrowserBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast must match the view type declared in the layout. Trace: bindings[4] (action)
    // becomes actionImage, bindings[2] (home) becomes iconHome and then homeIcon, and bindings[9]
    // (cv_home) becomes homeCard.
    super(bindingComponent, root, 0
        , (ImageView) bindings[4]
        , (ProgressBar) bindings[6]
        , (CardView) bindings[9]
        , (CardView) bindings[13]
        , (CardView) bindings[11]
        , (ImageView) bindings[2]
        , (ImageView) bindings[10]
        , (ImageView) bindings[14]
        , (ImageView) bindings[5]
        , (ImageView) bindings[12]
        , (LinearLayout) bindings[1]
        , (EditText) bindings[3]
        , (View) bindings[7]
        , (WebView) bindings[8]
        );
    // The cast requires the layout's root element to be a RelativeLayout.
    this.rootLayout = (RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Schedules the first executeBindings, which for this layout only clears the dirty flag.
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
      // Changed under the same lock that executeBindings uses to clear it.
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
    // Zero observed fields, so no change notification can lead to a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Resetting to zero ends the pending state until invalidateAll is called again.
      this.mDirtyFlags = 0L;
    }
  }
}
