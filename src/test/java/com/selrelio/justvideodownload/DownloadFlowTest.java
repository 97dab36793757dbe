/*
 * Drives the confirm screen and the download service end to end under Robolectric, with a local
 * MockWebServer serving a fixed 1 MiB payload. Tests either build the confirm activity and click
 * through its disclaimer dialog and quality sheet, capturing the "add" intent it starts, or store
 * a row themselves with add() and start DownloadServiceNew directly from that intent. Outcomes are
 * read back from the downloads table through stored(), comparing videoStatus as a string: "0"
 * right after confirming, "2" once the file is whole, "3" on failure and "4" after a pause. The
 * transfer runs off the main thread, so assertions poll with waitFor instead of checking once.
 */
package com.selrelio.justvideodownload;

import static com.selrelio.justvideodownload.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selrelio.justvideodownload.activity.SplashActivity;
import com.selrelio.justvideodownload.activity.VideoDownloaderBrowserNewActivity;
import com.selrelio.justvideodownload.db.MainDataBase;
import com.selrelio.justvideodownload.utils.DownloadServiceNew;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Confirming a download (VideoDownloaderBrowserNewActivity) and the download engine (DownloadServiceNew, DownloadTask). */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    /**
     * Filled in setUp with seeded random bytes. At the 16 KiB per 100 ms throttle used below,
     * 1048576 / 16384 = 64 chunks take about 6.4 s, which leaves time to tap pause while the body
     * is still arriving.
     */
    private final byte[] video = new byte[1024 * 1024];
    private MockWebServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        MainDataBase.setInstance(null); // the database of an earlier test is gone
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.register();
        // The fixed seed gives the same bytes every run, so the byte-for-byte file comparisons are
        // reproducible.
        new Random(7).nextBytes(video);
        server = TestUtil.localServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** {videoStatus, progress, filePath} of a stored download, or null when there is no such row. */
    static String[] stored(long id) {
        // All three columns are read as strings, which is why tests compare status and progress as
        // "2" or "100" rather than as numbers.
        try (Cursor c = MainDataBase.Companion.getDatabase(RuntimeEnvironment.getApplication())
                .query("SELECT videoStatus, progress, filePath FROM downloads WHERE video_id = ?", new Object[]{id})) {
            // Only the first matching row is read. Callers index the result directly, so they rely
            // on the row existing.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    /**
     * Only name, type and link are set. The confirm screen shows name plus type as the file name,
     * "clip.mp4" in the first test.
     */
    static VideoModel video(String name, String link) {
        VideoModel m = new VideoModel();
        m.setName(name);
        m.setType("mp4");
        m.setLink(link);
        return m;
    }

    /**
     * The path is always /clip.mp4 on loopback. In the refused-connection tests the port belongs
     * to a server that has already been shut down.
     */
    static String link(MockWebServer server) {
        return "http://127.0.0.1:" + server.getPort() + "/clip.mp4";
    }

    /** Stores the download and builds the "add" command the confirm screen sends. */
    private Intent add(VideoModel m) {
        // The inserted row id is cast to int and kept as the task id. Tests then use it both as
        // the row key for stored() and as the id of the download's notification.
        m.setTaskId((int) MainDataBase.Companion.getDatabase(app).getDownloadDao().insert(m));
        // The task id is set before the model goes into the extra, so the intent carries it and
        // tests can read it back from there.
        return new Intent(app, DownloadServiceNew.class).putExtra("action", "add").putExtra("videoData", m);
    }

    /** Taps the first action (pause / resume) of the download's notification and returns the command it sends. */
    private Intent tapToggle(int id) throws Exception {
        // Looked up by the task id, so this only works once the service has posted the download's
        // notification.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // The first action is pause while running and resume while paused. Sending its
        // PendingIntent is recorded by the shadow as a started service.
        n.actions[0].actionIntent.send();
        // Idling the main looper lets the PendingIntent's delivery run before the queue of started
        // services is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent from the queue, so each call returns the next
        // command.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void confirmingStoresTheVideoAndTheServiceDownloadsItWhole() throws Exception {
        // A single response with the whole payload. Any later request would get no queued
        // response.
        server.enqueue(new MockResponse().setBody(new Buffer().write(video)));
        Intent intent = new Intent(app, VideoDownloaderBrowserNewActivity.class)
                .putExtra("videoModel", video("clip", link(server)));
        Activity activity = Robolectric.buildActivity(VideoDownloaderBrowserNewActivity.class, intent).setup().get();
        assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.editFileName)).getText().toString());
        assertEquals("/storage/emulated/0/Download/Qdownloader", ((TextView) activity.findViewById(R.id.textSaveFolder)).getText().toString());

        // Start opens the disclaimer dialog, because no disclaimerDownload preference has been
        // stored yet in this test.
        activity.findViewById(R.id.startBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick(); // accept the disclaimer
        // The activity finishes asynchronously after accepting, so the test polls instead of
        // asserting at once.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent add = shadowOf(app).getNextStartedService();
        assertEquals("add", add.getStringExtra("action"));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        // The row is stored with status "0" before any service runs. Robolectric only records the
        // started intent and does not run the service.
        assertEquals("0", stored(id)[0]);

        // The service is built from the captured intent, since Robolectric never starts it on its
        // own. The start id is 1.
        Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        // Progress and path are read only after the status reaches "2", so they reflect the
        // finished transfer.
        waitFor(() -> "2".equals(stored(id)[0]));
        String path = stored(id)[2];
        assertEquals("100", stored(id)[1]);
        assertTrue(path, path.endsWith("/Download/Qdownloader/clip.mp4"));
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));

        // the completion notification follows the stored status
        Notification[] completion = new Notification[1];
        // The completion notification may appear after the status change. The loop keeps the last
        // notification on the expected channel id and polls until one exists.
        waitFor(() -> {
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
                if ("96245".equals(n.getChannelId())) completion[0] = n;
            return completion[0] != null;
        });
        Notification done = completion[0];
        // The saved intent of the content PendingIntent shows what tapping the notification opens:
        // SplashActivity with the stored file path.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(path, open.getStringExtra("filePath"));
    }

    @Test
    public void aListOfQualitiesIsOfferedFirstAndTheChosenOneIsDownloaded() throws Exception {
        // Both links point at port 1 and are never fetched, because this test stops at the intent
        // handed to the service.
        ArrayList<VideoInfo> qualities = new ArrayList<>(Arrays.asList(
                new VideoInfo("720p", "http://127.0.0.1:1/720.mp4", "mp4", "clip", "", "", null, false),
                new VideoInfo("360p", "http://127.0.0.1:1/360.mp4", "mp4", "clip", "", "", null, false)));
        Intent intent = new Intent(app, VideoDownloaderBrowserNewActivity.class).putExtra("videoModelList", qualities);
        AppCompatActivity activity = Robolectric.buildActivity(VideoDownloaderBrowserNewActivity.class, intent).setup().get();
        activity.findViewById(R.id.startBtn).performClick();
        // Ticking the box before accepting makes the accept also store disclaimerDownload = false,
        // which the next assertion checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkRemind).performClick(); // don't ask again
        ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("disclaimerDownload", true));

        // The quality sheet is the only fragment added, so it is at index 0.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView rows = sheet.getView().findViewById(R.id.rv_size);
        // Without an explicit measure and layout, the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Position 1 is the 360p entry, so the started command must carry the 360.mp4 link.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(activity::isFinishing);
        VideoModel chosen = (VideoModel) shadowOf(app).getNextStartedService().getSerializableExtra("videoData");
        assertEquals("http://127.0.0.1:1/360.mp4", chosen.getLink());
        assertEquals("clip", chosen.getName());
    }

    /** Start pressed while the interstitial still loads: the video is stored and handed to the service once, not again when the load fails. */
    @Test
    public void confirmingWhileTheAdLoadsStoresAndStartsTheVideoOnce() throws Exception {
        // Storing false skips the disclaimer, so Start goes straight to the download path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclaimerDownload", false).commit();
        Intent intent = new Intent(app, VideoDownloaderBrowserNewActivity.class)
                .putExtra("videoModel", video("clip", link(server)));
        // Only create() is run, not setup(), so the activity is never started or resumed before
        // Start is pressed.
        Activity activity = Robolectric.buildActivity(VideoDownloaderBrowserNewActivity.class, intent).create().get();
        activity.findViewById(R.id.startBtn).performClick();

        waitFor(activity::isFinishing);
        // The sleep and idle give any late callback a chance to post a second start before the
        // queue is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("add", shadowOf(app).getNextStartedService().getStringExtra("action"));
        // A second null-free entry would mean the video was handed to the service twice.
        assertNull(shadowOf(app).getNextStartedService());
        try (Cursor c = MainDataBase.Companion.getDatabase(app).query("SELECT COUNT(*) FROM downloads", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void pauseKeepsThePartAndResumeFinishesItWithARangeRequest() throws Exception {
        // A request without Range gets the whole payload, throttled to about 6.4 s. A Range
        // request gets a 206 with the rest of the bytes.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                if (range == null)
                    return new MockResponse().setBody(new Buffer().write(video)).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS);
                // Stripping non-digits from "bytes=N-" leaves N. For example, "bytes=524288-"
                // gives 524288.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(206).setBody(new Buffer().write(video, from, video.length - from));
            }
        });
        Intent add = add(video("clip", link(server)));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        ServiceController<DownloadServiceNew> service = Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        // Waiting for the notification ensures the toggle action exists before it is tapped.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id) != null);

        Intent pause = tapToggle(id);
        assertEquals("pause", pause.getStringExtra("action"));
        // The pause is delivered to the same running service instance, with start id 2.
        service.withIntent(pause).startCommand(0, 2);
        assertEquals("4", stored(id)[0]);
        assertTrue(shadowOf(service.get()).isStoppedBySelf()); // no unfinished download left
        File part = new File(stored(id)[2]);
        long[] last = {-1};
        // The worker thread can still write after the status changes. Polling until the length
        // stays the same across 300 ms waits for it to stop.
        waitFor(() -> { // the interrupted transfer has stopped writing
            Thread.sleep(300);
            boolean still = part.length() == last[0];
            last[0] = part.length();
            return still;
        });
        long kept = part.length();
        // A length strictly between 0 and the payload size shows that a real partial file was
        // kept.
        assertTrue(kept > 0 && kept < video.length);
        // The old service is destroyed so that the resume is handled by a new instance.
        service.destroy();

        Intent resume = tapToggle(id);
        assertEquals("resume", resume.getStringExtra("action"));
        Robolectric.buildService(DownloadServiceNew.class, resume).create().startCommand(0, 1);
        waitFor(() -> "2".equals(stored(id)[0]));
        // Requests are taken in order: the first had no Range, and the second asks from exactly
        // the kept length.
        assertNull(server.takeRequest().getHeader("Range"));
        assertEquals("bytes=" + kept + "-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(video, Files.readAllBytes(new File(stored(id)[2]).toPath()));
    }

    @Test
    public void stopAllFromTheServiceNotificationPausesTheRunningDownload() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(video)).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS));
        Intent add = add(video("clip", link(server)));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        ServiceController<DownloadServiceNew> service = Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id) != null);

        // The content intent of the service's foreground notification is the stop-all command. It
        // is sent while the throttled body is still arriving.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("4", stored(id)[0]);
    }

    @Test
    public void aRefusedConnectionMarksTheDownloadFailed() throws Exception {
        // Taking a port and then shutting its server makes every connection to that link be
        // refused.
        MockWebServer closed = TestUtil.localServer();
        String link = link(closed);
        closed.shutdown();
        Intent add = add(video("clip", link));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        ServiceController<DownloadServiceNew> service = Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        waitFor(() -> "3".equals(stored(id)[0]));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anErrorPageMarksTheDownloadFailed() throws Exception {
        // The 404 body must not be saved as the video. The status must become "3".
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        Intent add = add(video("clip", link(server)));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        waitFor(() -> "3".equals(stored(id)[0]));
    }

    @Test
    public void aConnectionDroppedDuringTheBodyMarksTheDownloadFailed() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(video)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Intent add = add(video("clip", link(server)));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        waitFor(() -> "3".equals(stored(id)[0]));
        // Once the download has failed, no notification remains under its task id.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id));
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePartInsteadOfFollowingIt() throws Exception {
        // A 1000-byte part is left where the service looks for it, so the service asks to resume
        // from byte 1000.
        File part = new File(app.getExternalCacheDir(), "Qdownloader/clip.mp4");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(video, 1000));
        // The reply is a plain 200 rather than a 206. The final file must equal the payload, not
        // 1000 bytes followed by the whole payload.
        server.enqueue(new MockResponse().setBody(new Buffer().write(video))); // 200 with the whole file
        Intent add = add(video("clip", link(server)));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
        waitFor(() -> "2".equals(stored(id)[0]));
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(video, Files.readAllBytes(new File(stored(id)[2]).toPath()));
    }

    @Test
    public void pausingBeforeTheTransferHasBegunKeepsTheDownloadPaused() throws Exception {
        MockWebServer closed = TestUtil.localServer();
        String link = link(closed);
        closed.shutdown();
        Intent add = add(video("clip", link));
        int id = ((VideoModel) add.getSerializableExtra("videoData")).getTaskId();
        SupportSQLiteDatabase db = MainDataBase.Companion.getDatabase(app).getOpenHelper().getWritableDatabase();
        db.beginTransaction(); // the worker waits for the database, so the tap comes before its first step
        try {
            // The service starts while the transaction is held, so its worker cannot yet write.
            // The pause below therefore lands first.
            ServiceController<DownloadServiceNew> service = Robolectric.buildService(DownloadServiceNew.class, add).create().startCommand(0, 1);
            Intent pause = new Intent(app, DownloadServiceNew.class).putExtra("action", "pause").putExtra("videoData", add.getSerializableExtra("videoData"));
            service.withIntent(pause).startCommand(0, 2);
            // The status is read on the test's own thread, which is the thread holding the
            // transaction.
            assertEquals("4", stored(id)[0]);
        } finally {
            db.endTransaction();
        }
    }
}
