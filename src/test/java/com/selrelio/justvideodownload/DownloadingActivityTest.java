/*
 * Robolectric tests of the downloads screen. Each test inserts download rows through the app's
 * DAO, opens DownloadingActivity and waits until the adapter holds the expected number of rows. It
 * then lays the RecyclerView out at a fixed 480x800 so that view holders exist for each position,
 * and inspects or taps the row buttons. As the assertions show, rows with status 2 get the play
 * button and rows with status 4 get resume and delete. Started activities and services are read
 * back from Robolectric's shadows, and the one service needed is run by hand.
 */
package com.selrelio.justvideodownload;

import static com.selrelio.justvideodownload.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.justvideodownload.activity.DownloadingActivity;
import com.selrelio.justvideodownload.db.MainDataBase;
import com.selrelio.justvideodownload.utils.DownloadServiceNew;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The downloads screen: rows from the database with the buttons of their state; gone files are dropped. */
@RunWith(RobolectricTestRunner.class)
public class DownloadingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        MainDataBase.setInstance(null); // the database of an earlier test is gone
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts one row with size "1000" and the given status and path, and returns the new row id.
     * The 1000-byte file is written only when its name starts with the row name. So store("gone",
     * 2, missing.mp4) leaves nothing on disk, which is how a row whose file is gone is made.
     */
    private long store(String name, int status, File file) throws Exception {
        if (file.getName().startsWith(name)) Files.write(file.toPath(), new byte[1000]);
        VideoModel m = DownloadFlowTest.video(name, "http://127.0.0.1:1/" + name);
        m.setSize("1000");
        m.setVideoStatus(status);
        m.setFilePath(file.getPath());
        return MainDataBase.Companion.getDatabase(app).getDownloadDao().insert(m);
    }

    /** The buttons a row shows. */
    private static String buttons(View row) {
        // Names are appended in the fixed order play, pause, resume, delete, so a row showing
        // resume and delete yields "resume delete". The trim drops the leading space, and a row
        // with no visible buttons yields "".
        String shown = "";
        int[] ids = {R.id.iv_play, R.id.iv_pause, R.id.iv_resume, R.id.iv_delete};
        String[] names = {"play", "pause", "resume", "delete"};
        for (int i = 0; i < ids.length; i++)
            if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) shown += " " + names[i];
        return shown.trim();
    }

    @Test
    public void showsTheButtonsOfEachStateDropsGoneFilesAndDeletesAPausedDownload() throws Exception {
        File dir = app.getExternalFilesDir(null);
        File done = new File(dir, "done.mp4"), part = new File(dir, "part.mp4");
        // Three rows: a finished one with its file, a finished one whose file never existed, and
        // an unfinished one with a partial file.
        long doneId = store("done", 2, done);
        long goneId = store("gone", 2, new File(dir, "missing.mp4"));
        long partId = store("part", 4, part);

        DownloadingActivity activity = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_downloading);
        // Only two rows remain because the finished row with no file is dropped, and the next line
        // checks that it is also gone from the database.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertNull(DownloadFlowTest.stored(goneId));
        // An exact measure and layout make the list create view holders; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // The remaining rows keep insertion order: done at position 0, part at position 1.
        View doneRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("play", buttons(doneRow));
        View partRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("resume delete", buttons(partRow));

        // Play starts VideoDetailActivity with a "fileData" list holding only done's path; the
        // unfinished part.mp4 is left out.
        doneRow.findViewById(R.id.iv_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Collections.singletonList(done.getPath()), play.getStringArrayListExtra("fileData"));

        // Delete does not remove the row itself but starts DownloadServiceNew with action
        // "delete". Robolectric only records that start, so the test creates the service and runs
        // startCommand itself.
        partRow.findViewById(R.id.iv_delete).performClick();
        Intent delete = shadowOf(activity).getNextStartedService();
        assertEquals("delete", delete.getStringExtra("action"));
        Robolectric.buildService(DownloadServiceNew.class, delete).create().startCommand(0, 1);
        // The service's removal of the row, the file and the database entry shrinks the list to
        // one, while the finished row stays stored.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNull(DownloadFlowTest.stored(partId));
        assertFalse(part.exists());
        assertNotNull(DownloadFlowTest.stored(doneId));
    }

    /**
     * Opens the screen, waits until the adapter holds the given number of rows and lays the list
     * out, so that callers can read view holders by position.
     */
    private RecyclerView openList(int rows) throws Exception {
        DownloadingActivity activity = Robolectric.buildActivity(DownloadingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_downloading);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void aButtonTappedWhileTheListIsBeingUpdatedIsDropped() throws Exception {
        File dir = app.getExternalFilesDir(null);
        store("done", 2, new File(dir, "done.mp4"));
        RecyclerView list = openList(1);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        ShadowChoreographer.setPaused(true); // no frame yet: the list is not laid out anew
        store("next", 4, new File(dir, "next.mp4")); // another download comes in
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The old row view is tapped while the adapter already has two items and no new layout has
        // run. The test requires that this tap start no activity.
        row.findViewById(R.id.iv_play).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRowShowsALargeSizeAndNoneOnceBoundToADownloadOfUnknownSize() throws Exception {
        File dir = app.getExternalFilesDir(null);
        long doneId = store("done", 2, new File(dir, "done.mp4"));
        // The raw SQL puts a size beyond the int range into every row: 3221225472 / 1048576 =
        // 3072, which the row must show followed by the mb string.
        MainDataBase.Companion.getDatabase(app).getOpenHelper().getWritableDatabase().execSQL("UPDATE downloads SET size = '3221225472'"); // 3 GiB
        RecyclerView list = openList(1);
        TextView size = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_file_size);
        assertEquals("3072 " + app.getString(R.string.mb), size.getText().toString());

        // This row has no size set. It is inserted while the old row is deleted, so the holder at
        // position 0 is rebound to it and must clear its size text rather than keep 3072.
        VideoModel live = DownloadFlowTest.video("live", "http://127.0.0.1:1/live"); // the server gave no length
        live.setVideoStatus(4);
        live.setFilePath(new File(dir, "live.mp4").getPath());
        MainDataBase.Companion.getDatabase(app).getDownloadDao().insert(live);
        MainDataBase.Companion.getDatabase(app).getDownloadDao().deleteById((int) doneId);
        // The check waits for the first video to be "live" as well as for the count, because the
        // count is already 1 before the swap.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && "live".equals(((DownloadingAdapter) list.getAdapter()).videos.get(0).getName()));
        // A new layout rebinds the visible holder to the changed data.
        list.layout(0, 0, 480, 800);
        assertEquals("", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_file_size)).getText().toString());
    }

    /** Play opens the row's own file, also when an unfinished download is listed before it. */
    @Test
    public void playOpensTheRowsOwnFileBehindAnUnfinishedRow() throws Exception {
        File dir = app.getExternalFilesDir(null);
        File first = new File(dir, "first.mp4");
        // The unfinished row comes first, so the tapped row at adapter position 1 is "first".
        // "fileData" holds only the finished files, so the intent's "position" must index first's
        // path there (0), not repeat the adapter position.
        store("part", 4, new File(dir, "part.mp4"));
        store("first", 2, first);
        store("second", 2, new File(dir, "second.mp4"));

        openList(3).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_play).performClick();

        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(first.getPath(), play.getStringArrayListExtra("fileData").get(play.getIntExtra("position", -1)));
    }
}
