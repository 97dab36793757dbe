/*
 * Exercises DownloaderService started the way the launch starts it: tests insert rows into the
 * downloads table, call AppController.startServices(), take the intent that call started and build
 * the service from it. Each test points the "downloadFolder" preference at a new temporary folder,
 * where the service writes each row to clip_<id>.mp4. MockWebServer replies decide the outcome:
 * whole bodies, 206 partials, throttled bodies, numbered segments, m3u8 playlists and dropped
 * connections. Results are read through row() as integer progress and status. progressWhenStatus
 * waits for both the status and the service stopping itself before returning the final progress.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selrelio.justvideodownload.db.MainDataBase;
import com.selrelio.justvideodownload.utils.videoDownload.DownloaderService;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DownloaderService as the launch starts it (AppController.startServices): plain downloads (whole, resumed, with
 * progress, one after another) and segmented ones into the "downloadFolder" preference's folder, a missing link, and
 * downloads that break off.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
    /**
     * The folder is created fresh and deleted for each test, so file names never clash between
     * tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MockWebServer server;
    private File folder;
    private Application app;
    /**
     * Set by launch() and read by progressWhenStatus to tell when the service has stopped itself.
     */
    private DownloaderService service;

    @Before
    public void setUp() throws Exception {
        // The database is kept statically: each test opens its own.
        MainDataBase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        server = TestUtil.localServer();
        folder = temp.newFolder("downloads");
        // commit() writes the preference synchronously, so it is in place before the service reads
        // the folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloadFolder", folder.getAbsolutePath()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Cleared again so that the next test cannot reach this test's database.
        MainDataBase.setInstance(null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Inserts an unfinished row named "clip"; returns its id. */
    private int insert(String link, String size, String website, boolean chunked, int status) {
        // The row is fully built from positional values. size, link, website, chunked and status
        // are the parts the tests vary.
        VideoModel video = new VideoModel(size, "mp4", link, "clip", "", website, "", chunked, 0, status, "", "",
                AppUtils.getCurrentDateTime(), AppUtils.getCurrentDateTime());
        // In a fresh database the first insert gets id 1, which
        // startedDownloadResumesWhereItsFileEnds relies on for its file name.
        return (int) MainDataBase.Companion.getDatabase(app).getDownloadDao().insert(video);
    }

    /** Inserts an unfinished row, then starts the service the way the launch does; returns the row id. */
    private int launch(String link, String size, String website, boolean chunked, int status) {
        int id = insert(link, size, website, chunked, status);
        // startServices starts the service only when an unfinished row exists, as
        // noUnfinishedDownloadStartsNothing shows.
        AppController.getInstance().startServices();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built and
        // started here with start id 1.
        service = Robolectric.buildService(DownloaderService.class, intent).create().startCommand(0, 1).get();
        return id;
    }

    /** The row's progress and status. */
    private int[] row(int id) {
        try (Cursor c = MainDataBase.Companion.getDatabase(app).getOpenHelper().getReadableDatabase()
                .query("SELECT progress, videoStatus FROM downloads WHERE video_id = ?", new Object[]{id})) {
            // Assumes the row exists. moveToFirst is not checked.
            c.moveToFirst();
            return new int[]{c.getInt(0), c.getInt(1)};
        }
    }

    /** Waits until the row reaches the status and the service has stopped itself, then returns the row's progress. */
    private int progressWhenStatus(int id, int status) throws Exception {
        // Checking both the status and the stop means the returned progress is the value left once
        // the worker is done with the row.
        TestUtil.waitFor(() -> row(id)[1] == status && shadowOf(service).isStoppedBySelf());
        return row(id)[0];
    }

    @Test
    public void unfinishedPlainDownloadIsFetchedWholeAtLaunch() throws Exception {
        byte[] bytes = new byte[300_000];
        // The i * 31 values wrap into a byte, giving a fixed, varied pattern of 300000 bytes.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));

        // The size equals the body length, so the progress can reach exactly 100.
        int id = launch(url("/video.mp4"), String.valueOf(bytes.length), "example.com", false, 0);

        assertEquals(100, progressWhenStatus(id, 2));
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath()));
    }

    @Test
    public void finishedDownloadMovesOnToTheNextUnfinishedOne() throws Exception {
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setBody("second"));
        // This row is only inserted. launch() adds a second row and starts the service, which must
        // handle both.
        int id = insert(url("/first.mp4"), "5", "example.com", false, 0);

        int nextId = launch(url("/next.mp4"), "6", "example.com", false, 0);

        assertEquals(100, progressWhenStatus(nextId, 2));
        assertEquals(2, row(id)[1]);
        // The first recorded request is /first.mp4, which shows the older row was fetched before
        // the one given to launch.
        assertEquals("/first.mp4", server.takeRequest().getPath());
        assertEquals("first", new String(Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(folder, "clip_" + nextId + ".mp4").toPath())));
    }

    @Test
    public void startedDownloadResumesWhereItsFileEnds() throws Exception {
        // A download that was running when the app was closed: its row is started (1) and half its file is there.
        Files.write(new File(folder, "clip_1.mp4").toPath(), "0123".getBytes());
        // Only the missing second half is sent, as a 206.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("4567"));

        int id = launch(url("/video.mp4"), "8", "example.com", false, 1);

        // The fresh database gives id 1, matching the clip_1.mp4 file written before the insert.
        assertEquals(1, id);
        assertEquals(100, progressWhenStatus(id, 2));
        // The Range starts at the existing file length: "0123" is 4 bytes, so bytes=4-.
        assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
        assertEquals("01234567", new String(Files.readAllBytes(new File(folder, "clip_1.mp4").toPath())));
    }

    @Test
    public void resumedDownloadStartsAfreshWhenTheServerSendsTheWholeFile() throws Exception {
        Files.write(new File(folder, "clip_1.mp4").toPath(), "0123".getBytes());
        // The server ignores the Range header: 200 with the whole file.
        server.enqueue(new MockResponse().setBody("01234567"));

        int id = launch(url("/video.mp4"), "8", "example.com", false, 1);

        assertEquals(100, progressWhenStatus(id, 2));
        // The file holds 8 bytes, not 12: a 200 reply replaces the part instead of being appended
        // to it.
        assertEquals("01234567", new String(Files.readAllBytes(new File(folder, "clip_1.mp4").toPath())));
    }

    @Test
    public void streamEndingShortOfTheSizeStopsTheDownloadUnfinished() throws Exception {
        server.enqueue(new MockResponse().setBody("12345"));

        // The declared size is 10 but only 5 bytes arrive.
        int id = launch(url("/video.mp4"), "10", "example.com", false, 0);

        // Started (1), so the next launch resumes it.
        progressWhenStatus(id, 1);
        assertEquals("12345", new String(Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath())));
    }

    @Test
    public void launchDuringADownloadLeavesThatDownloadAlone() throws Exception {
        byte[] bytes = new byte[4000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                // Stripping non-digits from "bytes=N-" gives the start offset N. Without Range the
                // whole body is sent as a 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(bytes, from, bytes.length - from)).throttleBody(1000, 500, TimeUnit.MILLISECONDS);
            }
        });
        int id = launch(url("/video.mp4"), String.valueOf(bytes.length), "example.com", false, 0);
        File file = new File(folder, "clip_" + id + ".mp4");
        // The second launch waits until writing has begun, so it truly overlaps the running
        // download.
        TestUtil.waitFor(() -> file.length() > 0);

        // The app is opened again: the launch starts the service with the same unfinished row.
        AppController.getInstance().startServices();
        // The second command goes to the same instance, with start id 2.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        assertEquals(100, progressWhenStatus(id, 2));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // A single request proves the second command did not start another fetch of the same row.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void progressIsWrittenEverySecondWhileDownloading() throws Exception {
        // Half the file at once, the rest 5 s later.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2000])).throttleBody(1000, 5, TimeUnit.SECONDS));

        int id = launch(url("/video.mp4"), "2000", "example.com", false, 0);

        TestUtil.waitFor(() -> {
            // The tracker posts itself a second ahead on the service's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // After the first 1000 of 2000 bytes, the stored progress is 1000 * 100 / 2000 = 50.
            return row(id)[0] == 50;
        });
        // In the middle of the transfer the status is still started (1).
        assertEquals(1, row(id)[1]);
        assertEquals(100, progressWhenStatus(id, 2));
    }

    @Test
    public void noUnfinishedDownloadStartsNothing() {
        AppController.getInstance().startServices();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void vimeoSegmentsAreJoinedInOrderUntilOneIsMissing() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/v/segment-1.m4s": return new MockResponse().setBody("first-");
                    case "/v/segment-2.m4s": return new MockResponse().setBody("second-");
                    case "/v/segment-3.m4s": return new MockResponse().setBody("third");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });

        // The requested paths follow from the link's SEGMENT part, counting segment-1, segment-2
        // and onward until a 404 ends the list.
        int id = launch(url("/v/SEGMENT.m4s"), "0", "vimeo.com", true, 0);

        progressWhenStatus(id, 2);
        assertEquals("first-second-third", new String(Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath())));
        // Three segments plus the 404 that ends the list make 4 requests.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void brokenSegmentStopsTheDownloadUnfinished() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/v/segment-1.m4s")) return new MockResponse().setBody("first-");
                // The connection breaks off in the middle of the second segment.
                return new MockResponse().setChunkedBody("second-", 2).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });

        int id = launch(url("/v/SEGMENT.m4s"), "0", "vimeo.com", true, 0);

        progressWhenStatus(id, 1);
        // Only the complete first segment is kept. The bytes of the broken second segment are not
        // added to the file.
        assertEquals("first-", new String(Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath())));
    }

    @Test
    public void playlistChunksAreJoinedUntilThePlaylistEnds() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    // The entries are relative names, fetched under /p/ beside the playlist.
                    case "/p/list.m3u8": return new MockResponse().setBody("#EXTM3U\n#EXTINF:2,\na.mp4\n#EXTINF:2,\nb.mp4\n#EXT-X-ENDLIST\n");
                    case "/p/a.mp4": return new MockResponse().setBody("AA");
                    case "/p/b.mp4": return new MockResponse().setBody("BB");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });

        int id = launch(url("/p/list.m3u8"), "0", "metacafe.com", true, 0);

        progressWhenStatus(id, 2);
        assertEquals("AABB", new String(Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath())));
    }

    @Test
    public void playlistThatCannotBeFetchedLeavesTheDownloadUnfinished() throws Exception {
        AtomicInteger listFetches = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/p/a.mp4")) return new MockResponse().setBody("AA");
                // The list is fetched again for each chunk: the second fetch breaks off.
                MockResponse list = new MockResponse().setChunkedBody("#EXTM3U\n#EXTINF:2,\na.mp4\n#EXTINF:2,\nb.mp4\n", 4);
                // Only the first list fetch completes. Every later fetch breaks off mid-body.
                return listFetches.incrementAndGet() == 1 ? list : list.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });

        int id = launch(url("/p/list.m3u8"), "0", "metacafe.com", true, 0);

        progressWhenStatus(id, 1);
        // Only the chunk fetched after the first, complete list fetch is in the file.
        assertEquals("AA", new String(Files.readAllBytes(new File(folder, "clip_" + id + ".mp4").toPath())));
    }

    @Test
    public void missingLinkMarksTheRowNotFound() throws Exception {
        // The single queued 404 is the only reply, so the row must end at status 3.
        server.enqueue(new MockResponse().setResponseCode(404));

        int id = launch(url("/gone.mp4"), "1000", "example.com", false, 0);

        progressWhenStatus(id, 3);
    }

    @Test
    public void missingLinkLeavesTheServiceRunningForTheNextDownload() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/gone.mp4")) return new MockResponse().setResponseCode(404);
                // 2000 bytes at 1000 bytes per second take about 2 s, keeping the service busy
                // after the 404.
                return new MockResponse().setBody(new Buffer().write(new byte[2000])).throttleBody(1000, 1, TimeUnit.SECONDS);
            }
        });
        // Inserted before launch's row, so its 404 comes first.
        int goneId = insert(url("/gone.mp4"), "1000", "example.com", false, 0);

        int nextId = launch(url("/next.mp4"), "2000", "example.com", false, 0);

        File next = new File(folder, "clip_" + nextId + ".mp4");
        TestUtil.waitFor(() -> next.length() > 0);
        // After the 404, the service keeps running and downloads the next row.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(100, progressWhenStatus(nextId, 2));
        assertEquals(3, row(goneId)[1]);
    }
}
