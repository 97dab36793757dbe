/*
 * Abstract data-binding holder for the video detail fragment. It exposes the video view, the
 * thumbnail, the overlay, the control bar with its play/pause and fullscreen buttons, the time
 * label and the seek bar. The static inflate methods take a container and create the concrete
 * binding through ViewDataBinding.
 */
package com.selrelio.justvideodownload.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.selrelio.justvideodownload.R;

public abstract class FragmentVideoDetailBinding extends ViewDataBinding {
  @NonNull
  public final ImageView thumbnailImage;

  /**
   * Holds the view taken from the iv_video_detail_fullscreen slot.
   */
  @NonNull
  public final AppCompatImageView fullscreenButton;

  /**
   * Holds the container of the playback controls, taken from the ll_video_detail_control slot.
   */
  @NonNull
  public final LinearLayout controlLayout;

  @NonNull
  public final AppCompatImageView playPauseButton;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final AppCompatSeekBar seekBar;

  /**
   * A plain View taken from the view_video_detail slot.
   */
  @NonNull
  public final View overlayView;

  @NonNull
  public final VideoView videoView;

  /**
   * The parameter order matches the implementation's slot casts and not the order of the field
   * declarations. Both must be changed together.
   */
  protected FragmentVideoDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView fullscreenButton, ImageView thumbnailImage,
      AppCompatImageView playPauseButton, LinearLayout controlLayout, AppCompatSeekBar seekBar,
      TextView timeText, View overlayView, VideoView videoView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.thumbnailImage = thumbnailImage;
    this.fullscreenButton = fullscreenButton;
    this.controlLayout = controlLayout;
    this.playPauseButton = playPauseButton;
    this.timeText = timeText;
    this.seekBar = seekBar;
    this.overlayView = overlayView;
    this.videoView = videoView;
  }

  @NonNull
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, boolean inflateContainer) {
    // Delegates with the default binding component; inflateContainer decides whether the root is
    // attached to the container.
    return inflate(inflater, container, inflateContainer, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, boolean inflateContainer, @Nullable Object component) {
    // The container supplies layout parameters for the root even when it is not attached.
    return (FragmentVideoDetailBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_video_detail, container, inflateContainer, component);
  }
}
