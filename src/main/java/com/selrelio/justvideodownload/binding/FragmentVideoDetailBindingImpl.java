/*
 * Concrete binding for fragment_video_detail, which has no variables. The constructor maps the
 * ConstraintLayout root and eight ID'd views into nine slots and passes the views up in the
 * parent's parameter order. A dirty flag guarded by the instance lock only marks whether the empty
 * binding pass is still due.
 */
package com.selrelio.justvideodownload.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrelio.justvideodownload.R;

public class FragmentVideoDetailBindingImpl extends FragmentVideoDetailBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    // Slot 0 is the root, so the video view is slot 1 and the seek bar is slot 8.
    sViewsWithIds.put(R.id.vv_video_detail, 1);
    sViewsWithIds.put(R.id.iv_video_detail_img, 2);
    sViewsWithIds.put(R.id.view_video_detail, 3);
    sViewsWithIds.put(R.id.ll_video_detail_control, 4);
    sViewsWithIds.put(R.id.iv_video_detail_play_pause, 5);
    sViewsWithIds.put(R.id.tv_video_detail_time, 6);
    sViewsWithIds.put(R.id.iv_video_detail_fullscreen, 7);
    sViewsWithIds.put(R.id.sb_video_detail, 8);
  }

  // views
  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Nonzero until executeBindings first runs.
   */
  private long mDirtyFlags = -1L;

  public FragmentVideoDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Asks for 9 slots: the root plus the eight registered IDs.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private FragmentVideoDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are passed in the parent's parameter order. For example, bindings[7]
    // (iv_video_detail_fullscreen) is passed first and becomes fullscreenButton, and bindings[1]
    // (vv_video_detail) is passed last and becomes videoView.
    super(bindingComponent, root, 0
        , (AppCompatImageView) bindings[7]
        , (ImageView) bindings[2]
        , (AppCompatImageView) bindings[5]
        , (LinearLayout) bindings[4]
        , (AppCompatSeekBar) bindings[8]
        , (TextView) bindings[6]
        , (View) bindings[3]
        , (VideoView) bindings[1]
        );
    // The cast requires the layout's root element to be a ConstraintLayout.
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Requests the first pass, which only resets the dirty flag.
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
      // Set under the lock that executeBindings and hasPendingBindings also take.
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
    // No observed fields (count 0), so a rebind is never requested from here.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // After this, hasPendingBindings returns false until the next invalidateAll.
      this.mDirtyFlags = 0L;
    }
  }
}
