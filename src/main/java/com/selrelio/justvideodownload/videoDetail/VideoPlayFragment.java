/*
 * Plays one local video file inside a pager page, with its own seek bar, time text, play/pause and
 * fullscreen controls. `onCreateView` shows a Glide thumbnail first. The player is set up either
 * at once, for the first page after the activity starts, or 500 ms after
 * `setUserVisibleHint(true)`. Once the video is prepared, the thumbnail is hidden, controls
 * auto-hide after `hideDelay`, and playback starts 500 ms later. `progressRunnable` then updates
 * the seek bar every 100 ms while the video plays. Handlers posted on the main looper carry these
 * delayed steps, and becoming invisible cancels them and stops playback.
 */
package com.selrelio.justvideodownload.videoDetail;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.binding.FragmentVideoDetailBinding;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class VideoPlayFragment extends Fragment implements View.OnClickListener {

    /**
     * Stored in `onAttach`. `setUserVisibleHint` checks it for null because the pager can call
     * that method before the page is attached.
     */
    private Context context;
    private FragmentVideoDetailBinding binding;
    private Handler mainHandler, playHandler, visibilityHandler;
    /**
     * Milliseconds before the controls hide themselves. The `hideDelay >= 0` checks in `onClick`
     * mean a negative value would turn auto-hide off there.
     */
    private int hideDelay = 1500;
    private String durationText = "";
    private boolean fullscreen = false;
    /**
     * Playback position saved in `onPause`. `onResume` resumes only when it is above 0.
     */
    private int savedPosition = 0;

    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            initPlayer();
        }
    };

    /**
     * Starts playback and begins progress polling. `onPrepared` schedules it, and becoming
     * invisible cancels it.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            binding.videoView.start();
            binding.seekBar.postDelayed(progressRunnable, 100);
        }
    };

    /**
     * Always moves the seek bar to the current position. It updates the time text and reschedules
     * itself 100 ms later only while the video is playing, so after a pause it stops after one
     * last update, until play/pause posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int currentPosition = binding.videoView.getCurrentPosition();
            binding.seekBar.setProgress(currentPosition);
            if (binding.videoView.isPlaying()) {
                binding.timeText.setText(formatTime(currentPosition) + "/" + durationText);
                binding.seekBar.postDelayed(this, 100);
            }
        }
    };

    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Splits milliseconds into hours, leftover minutes and leftover seconds, then drops a leading
     * "00:" hour. For example, 3725000 ms gives "01:02:05", and 65000 ms gives "00:01:05", shown
     * as "01:05".
     */
    private String formatTime(long millis) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        ).replaceFirst("^00:", "");
    }

    private void hideControls() {
        binding.controlLayout.setVisibility(View.GONE);
        binding.timeText.setVisibility(View.GONE);
        binding.fullscreenButton.setVisibility(View.GONE);
        binding.seekBar.setVisibility(View.GONE);
    }

    /**
     * Runs either once from the first-load post in `onCreateView` or, via `initRunnable`, 500 ms
     * after the page becomes visible. It needs `context` and `binding`, and it creates
     * `mainHandler`, which `onClick` uses.
     */
    private void initPlayer() {
        mainHandler = new Handler(Looper.getMainLooper());
        // Reads the real orientation so the flag and icon match the screen even after a rotation
        // recreated the activity.
        fullscreen = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        updateFullscreenIcon();
        String filePath = getArguments().getString("filePath", "");
        File file = new File(filePath);

        // The authority is the package name plus ".provider". `FileProvider` throws if the file is
        // outside the paths configured for that authority.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        MediaController mediaController = new MediaController(context);
        binding.videoView.setMediaController(mediaController);
        binding.videoView.setVideoURI(uri);
        binding.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                binding.thumbnailImage.setVisibility(View.GONE);
                binding.seekBar.setMax(mp.getDuration());    // 设置SeekBar的最大值为视频时长
                durationText = formatTime(mp.getDuration());
                binding.timeText.setText(durationText); // 设置初始的时间文本

                // Any earlier hide is cancelled so that only one auto-hide is pending.
                mainHandler.removeCallbacks(hideControlsRunnable);
                mainHandler.postDelayed(hideControlsRunnable, hideDelay);
                // Playback, and with it the polling, starts 500 ms later, after any earlier
                // pending start is cancelled.
                if (playHandler != null) {
                    playHandler.removeCallbacks(playRunnable);
                }
                playHandler = new Handler(Looper.getMainLooper());
                playHandler.postDelayed(playRunnable, 500);
            }
        });

        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the video. The 100 ms `progressRunnable` updates also move
                // the bar, but arrive with `fromUser` false.
                if (fromUser) {
                    // 通过拖动SeekBar来调整视频播放位置
                    binding.videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        binding.overlayView.setOnClickListener(this);
        binding.playPauseButton.setOnClickListener(this);
        binding.fullscreenButton.setOnClickListener(this);
    }

    /**
     * Passes the path as the "filePath" argument, which `onCreateView` and `initPlayer` read back
     * with "" as the fallback.
     */
    public static VideoPlayFragment newInstance(String filePath) {
        VideoPlayFragment videoPlayFragment = new VideoPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        videoPlayFragment.setArguments(bundle);
        return videoPlayFragment;
    }

    private void showControls() {
        binding.controlLayout.setVisibility(View.VISIBLE);
        binding.timeText.setVisibility(View.VISIBLE);
        binding.fullscreenButton.setVisibility(View.VISIBLE);
        binding.seekBar.setVisibility(View.VISIBLE);
    }

    private void updateFullscreenIcon() {
        if (fullscreen) {
            binding.fullscreenButton.setImageResource(R.drawable.ic_video_fullscreen_exit);
        } else {
            binding.fullscreenButton.setImageResource(R.drawable.ic_video_fullscreen);
        }
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Requests the opposite orientation and flips the flag at once. The icon is left to
        // `onConfigurationChanged`, which then sets the flag from the actual orientation again.
        if (vId == R.id.iv_video_detail_fullscreen) {  // 全屏按钮
            // 全屏切换
            ((Activity) context)
                    .setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullscreen = !fullscreen;
        } else if (vId == R.id.view_video_detail) {  // 播放区域
            // 显示/隐藏控制条
            if (binding.controlLayout.getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
                showControls();
                if (binding.videoView.isPlaying()) {
                    mainHandler.removeCallbacks(hideControlsRunnable);
                    if (hideDelay >= 0) {
                        mainHandler.postDelayed(hideControlsRunnable, hideDelay);
                    }
                }
            }
        } else if (vId == R.id.iv_video_detail_play_pause) {  // 播放暂停按钮
            // 播放暂停切换
            mainHandler.removeCallbacks(hideControlsRunnable);
            // The pending hide is cancelled just before this. Pausing keeps the controls up.
            // Starting restarts progress polling and schedules a new auto-hide.
            if (binding.videoView.isPlaying()) {
                binding.videoView.pause();
                binding.playPauseButton.setImageResource(R.drawable.ic_video_play);
            } else {
                binding.videoView.start();
                binding.playPauseButton.setImageResource(R.drawable.ic_video_pause);
                binding.seekBar.postDelayed(progressRunnable, 100);
                if (hideDelay >= 0) {
                    mainHandler.postDelayed(hideControlsRunnable, hideDelay);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps `fullscreen` in step with rotations from any source, not only the fullscreen
        // button.
        fullscreen = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        updateFullscreenIcon();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentVideoDetailBinding.inflate(inflater, container, false);
        String string = getArguments().getString("filePath", "");
        File file = new File(string);
        // `DiskCacheStrategy.DATA` caches the source data of the file. The cross-fade softens the
        // swap from the blank view to the thumbnail.
        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(file).diskCacheStrategy(DiskCacheStrategy.DATA);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
        requestBuilder.into(binding.thumbnailImage);

        // Only the first page created after the activity starts initializes its player right away
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting defers the check until after `onCreateView` returns and the view is attached.
        // The flag is cleared before `initPlayer` runs, so later pages skip this path.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (VideoDetailActivity.firstLoad) {
                    VideoDetailActivity.firstLoad = false;
                    initPlayer();
                }
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binding.videoView.stopPlayback();
        // a player setup still pending would run on a detached fragment
        if (visibilityHandler != null) {
            visibilityHandler.removeCallbacks(initRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved before pausing so `onResume` can seek back to it.
        savedPosition = binding.videoView.getCurrentPosition();
        binding.videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A saved position of 0, such as a pause before playback moved, leaves the video stopped
        // on resume.
        if (savedPosition > 0) {
            binding.videoView.seekTo(savedPosition);
            binding.videoView.start();
        }
    }

    /**
     * On becoming visible, any pending setup is replaced by a single `initRunnable` 500 ms later,
     * but only if the page is attached and has views. On becoming hidden, pending start and setup
     * are cancelled and playback stops.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (context != null && binding != null) {
                if (visibilityHandler != null) {
                    visibilityHandler.removeCallbacks(initRunnable);
                }
                visibilityHandler = new Handler(Looper.getMainLooper());
                visibilityHandler.postDelayed(initRunnable, 500);
            }
        } else {
            if (playHandler != null) {
                playHandler.removeCallbacks(playRunnable);
            }
            if (visibilityHandler != null) {
                visibilityHandler.removeCallbacks(initRunnable);
            }
            if (binding != null) {
                binding.videoView.stopPlayback();
            }
        }
        // The controls are hidden on every visibility change, so a page always comes into view
        // with its controls hidden.
        if (binding != null) {
            hideControls();
        }

    }
}
