/*
 * Robolectric tests of MainActivity's home strip, link box, tiles and gallery, all reading a
 * temporary folder stored under "downloadFolder". setUp writes the preferences a finished first
 * run leaves and creates two empty files with distinct modified times, so every list is expected
 * in the order newer.jpg, older.mp4. Each test starts the activity with startMain, lays a
 * RecyclerView out with list so its rows exist, and taps through click. The main looper is idled
 * after each step so that posted work and fragment changes have run before the assertions. The
 * fragment in the container tells home, browser and gallery apart.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.PreferencesActivity;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Home screen and gallery inside MainActivity, over a download folder set through "downloadFolder". */
@RunWith(RobolectricTestRunner.class)
public class HomeAndGalleryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File dir, older, newer;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("Qdownloader");
        // Modified times of 1e9 and 2e9 ms put newer.jpg ahead of older.mp4 in every newest-first
        // list.
        older = file("older.mp4", 1_000_000_000L);
        newer = file("newer.jpg", 2_000_000_000L);
        // what a past first run leaves: intro done, disclaimer accepted, folder migrated, permission granted
        app.getSharedPreferences("Intro", Context.MODE_PRIVATE).edit().putBoolean("isdone", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclaimerFull", false)
                .putString("folder", "converted").putString("downloadFolder", dir.getAbsolutePath()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private File file(String name, long modified) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        f.setLastModified(modified);
        return f;
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list(int id) {
        RecyclerView list = main.findViewById(id);
        // measure(0, 0) passes unspecified specs; the 1000x1000 layout then creates the rows as
        // child views.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private void click(RecyclerView list, int row, int id) {
        // Rows are found by child index, which matches the adapter position only while the list is
        // laid out from its first item.
        list.getChildAt(row).findViewById(id).performClick();
        idle();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void homeShowsFreeSpaceAndFilesNewestFirst_tapOpensPlayer() throws Exception {
        // 5 GiB free of 20 GiB in 4096-byte blocks: past 2 GiB, so an int product would overflow
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 5_242_880, 1_310_720, 1_310_720);
        // The subfolder is there so that the strip's count of 2 proves folders are left out.
        assertTrue(new File(dir, "subfolder").mkdir());
        startMain();
        // Free space is shown to one decimal with its share of the total: 1310720 / 5242880 blocks
        // = 25%.
        assertEquals("5.0 GB\n(25%)", ((android.widget.TextView) main.findViewById(R.id.internalSpace)).getText().toString());

        RecyclerView strip = list(R.id.rv_home_recent);
        assertEquals(2, strip.getAdapter().getItemCount()); // files only, newest first
        assertEquals(View.INVISIBLE, strip.getChildAt(0).findViewById(R.id.playButtonImage).getVisibility()); // newer.jpg
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.playButtonImage).getVisibility()); // older.mp4
        // Tapping the second row passes the whole newest-first list as "fileData", with position 1
        // pointing at older.mp4.
        click(strip, 1, R.id.mainImageView);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Arrays.asList(newer.getAbsolutePath(), older.getAbsolutePath()), player.getSerializableExtra("fileData"));
        assertEquals(1, player.getIntExtra("position", -1));
    }

    @Test
    public void linkBox_offersClipboardLink_rejectsNonLink_opensBrowserForLink() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("shared", "example.com"));
        startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        EditText link = main.findViewById(R.id.et_home_link);
        assertEquals("http://example.com", link.getText().toString());

        // Text that is not a link sets an error on the box and keeps HomeFragment shown.
        link.setText("not a link");
        main.findViewById(R.id.iv_home_link_submit).performClick();
        idle();
        assertEquals(main.getString(R.string.invalid_link), link.getError().toString());
        assertTrue(shown() instanceof HomeFragment);

        link.setText("example.com");
        main.findViewById(R.id.iv_home_link_submit).performClick();
        idle();
        assertTrue(shown() instanceof BrowserNewFragment);
        // Robolectric's WebView only records what it is asked to load: nothing leaves the machine
        WebView web = main.findViewById(R.id.webView);
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void tilesOpenSettingsAndTheBrowserAtItsWelcomePage() {
        startMain();
        main.findViewById(R.id.ll_home_settings).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The download tile opens the browser fragment at the bundled welcome page.
        main.findViewById(R.id.ll_home_download).performClick();
        idle();
        assertTrue(shown() instanceof BrowserNewFragment);
        assertEquals("file:///android_asset/welcome.html", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void confirmingDeleteOnHomeRemovesFileAndRow() throws Exception {
        startMain();
        RecyclerView strip = list(R.id.rv_home_recent);
        // Row 0 is newer.jpg. Its delete shows a confirmation, and the dialog's positive button
        // (button1) removes the file.
        click(strip, 0, R.id.deleteID);
        ShadowChoreographer.setPaused(true); // no frame yet: the strip is not laid out anew
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        click(strip, 1, R.id.deleteID); // a row tapped meanwhile does nothing
        // Only newer.jpg is gone. The stale tap on child 1 deleted nothing and opened no dialog,
        // so the latest dialog is still the closed confirmation.
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, strip.getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void galleryListsNewestFirst_sharesThroughProvider_reloadsOnUpdateList() throws Exception {
        startMain();
        // The gallery tile swaps in VideoListFragment over the same folder.
        main.findViewById(R.id.ll_home_gallery).performClick();
        idle();
        assertTrue(shown() instanceof VideoListFragment);
        RecyclerView grid = list(R.id.recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());

        click(grid, 1, R.id.shareID); // older.mp4
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());

        // A file added after the gallery loaded shows up only after the "updateList" broadcast
        // makes the list reload; at 3e9 ms it sorts first.
        File newest = file("newest.mp4", 3_000_000_000L);
        app.sendBroadcast(new Intent("updateList")); // as DownloadServiceNew does after a removal
        idle();
        // The list is laid out again so that rows from the reloaded adapter exist.
        grid = list(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        click(grid, 0, R.id.mainImageView);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(newest.getAbsolutePath(), newer.getAbsolutePath(), older.getAbsolutePath()),
                player.getSerializableExtra("fileData"));
        assertEquals(0, player.getIntExtra("position", -1));
    }

    @Test
    public void leavingTheGalleryRightAfterPullingToRefresh() throws Exception {
        startMain();
        main.findViewById(R.id.ll_home_gallery).performClick();
        idle();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRecyclerView);
        ((SwipeRefreshLayout.OnRefreshListener) TestUtil.field(SwipeRefreshLayout.class, "mListener").get(swipe)).onRefresh();
        main.onBackPressed(); // within the two seconds the spinner turns
        idle();
        assertTrue(shown() instanceof HomeFragment);
        // Two seconds later the pending refresh still runs and posts its toast, with no crash,
        // even though the gallery is no longer shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(main.getString(R.string.refreshed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingDeleteInGalleryKeepsFileAndRow() throws Exception {
        startMain();
        main.findViewById(R.id.ll_home_gallery).performClick();
        idle();
        RecyclerView grid = list(R.id.recycler_view);
        click(grid, 0, R.id.deleteID);
        // button2 is the dialog's negative button; cancelling leaves the file and the row in place
        // and closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(newer.exists());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
