/*
 * Robolectric tests of the video detail screen. Each test creates real empty files in a temporary
 * folder, passes their paths as "fileData" with an optional "position", and drives
 * VideoDetailActivity through its ViewPager. The first test reaches into the current page's
 * fragment and simulates preparation through ShadowMediaPlayer and the video's prepared listener.
 * It then checks the seek bar, the time text, playback, and the play/pause and fullscreen toggles.
 * The second test checks that closing the screen right after a page change survives once the
 * queued work runs.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player: pages over the files from "fileData", opened at "position". */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The files only need to exist, because playback is simulated; TemporaryFolder removes them
     * after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int icon(ImageView view) {
        // Reads back the resource id the drawable was created from, so icons can be compared
        // against R.drawable ids rather than drawable instances.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensAtPosition_playPauseSwitchesIcon_fullscreenTurnsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) {
            File f = tmp.newFile(name);
            paths.add(f.getAbsolutePath());
        }
        // Three paths with position 1 select b.mp4, the middle file, which the URI check below
        // confirms.
        Intent intent = new Intent(app, VideoDetailActivity.class).putExtra("fileData", paths).putExtra("position", 1);
        VideoDetailActivity player = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = player.findViewById(R.id.vp_video_detail);
        assertEquals(1, pager.getCurrentItem());
        // instantiateItem for page 1 is expected to return the fragment already attached for that
        // page, which is why its view is non-null here.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        View view = page.getView();
        VideoView video = view.findViewById(R.id.vv_video_detail);
        Uri uri = Uri.parse(shadowOf(video).getVideoURIString());
        // The video is addressed through a content provider whose authority is the package name
        // plus ".provider", not through a file path.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/b.mp4"));

        // the platform prepares the file (2 min 5 s): time shown, playback starts, controls hide
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(125_000, 0));
        MediaPlayer mp = new MediaPlayer();
        // Preparing a player with the URI registered above makes its duration 125 000 ms; it is
        // then passed to the page's prepared listener as if the VideoView had prepared it.
        mp.setDataSource(app, uri);
        mp.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        // Advances the main looper by 1.6 s so that delayed posts run; the hidden-controls
        // assertion below depends on them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(125_000, ((SeekBar) view.findViewById(R.id.sb_video_detail)).getMax());
        // 125 000 ms is 125 s, that is 2 min 5 s, shown as 02:05; endsWith allows text in front of
        // it, such as the current position.
        assertTrue(((TextView) view.findViewById(R.id.tv_video_detail_time)).getText().toString().endsWith("02:05"));
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, view.findViewById(R.id.ll_video_detail_control).getVisibility());

        view.findViewById(R.id.view_video_detail).performClick(); // tap shows the controls
        ImageView playPause = view.findViewById(R.id.iv_video_detail_play_pause);
        // Each click flips both the playback state and the icon: a paused video shows the play
        // icon, a playing one the pause icon.
        playPause.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_video_play, icon(playPause));
        playPause.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_video_pause, icon(playPause));

        View fullscreen = view.findViewById(R.id.iv_video_detail_fullscreen);
        // Each click alternates the requested orientation, landscape then portrait, so two clicks
        // bring the screen back to portrait.
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void closingRightAfterASwipeDropsThePendingPlayerSetup() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        // There is no "position" extra here, so the player opens at page 0 and setCurrentItem(1)
        // is a real page change.
        for (String name : new String[] {"a.mp4", "b.mp4"}) paths.add(tmp.newFile(name).getAbsolutePath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("fileData", paths);
        ActivityController<VideoDetailActivity> player = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) player.get().findViewById(R.id.vp_video_detail)).setCurrentItem(1, false); // swipe to the next page
        player.pause().stop().destroy(); // and close within half a second
        // Idling one full second after destroy runs any setup still queued for the new page; the
        // test passes only if that work copes with the destroyed activity instead of throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.get().isDestroyed());
    }
}
