/*
 * Robolectric tests that drive VideoDownloaderBrowserActivity end to end against a local
 * MockWebServer. Each test writes the download folder and disclaimer flags to the default
 * preferences and starts the activity with an intent: a data Uri, an EXTRA_TEXT share, or the
 * videoType and videoUrl extras. It then presses Start, answers any dialog, and polls with
 * TestUtil.waitFor until the activity finishes or the file reaches the expected length. Pages on
 * fixed hosts are served by the same local server, which acts as the JVM's http proxy. The tests
 * check the recorded requests, the saved bytes, the result code, toasts and notifications.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.justvideodownload.activity.SplashActivity;
import com.selrelio.justvideodownload.activity.VideoDownloaderBrowserActivity;
import com.selrelio.justvideodownload.dialog.VideoListDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A link handed to VideoDownloaderBrowserActivity is resolved and downloaded into the download folder. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderBrowserActivityTest {
    /**
     * Every downloaded file is compared to these 16 bytes, and a file length of 16 is what the
     * polling loops treat as a finished download.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3, 4};

    /**
     * A fresh folder per test, removed afterwards, so folder.list() and file counts start from
     * what each test creates.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MockWebServer server;
    private File folder;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.localServer();
        folder = temp.newFolder("downloads");
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity sees the temp download folder when it is
        // created; disclaimerFull false keeps the general disclaimer from appearing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("downloadFolder", folder.getAbsolutePath())
                .putBoolean("disclaimerFull", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The proxy properties are JVM-wide, so they are cleared after every test; otherwise a
        // later test would still route through this test's stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private static MockResponse video() {
        // Served with a video Content-Type and the VIDEO bytes as its body.
        return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(VIDEO));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Fixed hosts (www.youtube.com, www.facebook.com) are reached through the local server as the JVM's http proxy. */
    private void proxyToServer() {
        // Only the http.* properties are set, so only http links are proxied; the page links these
        // tests use are http.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    private void skipDownloadDisclaimer() {
        // With disclaimerDownload false, Start begins the download at once instead of first
        // showing the download disclaimer dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclaimerDownload", false).commit();
    }

    private VideoDownloaderBrowserActivity start(Intent intent) {
        // An explicit component, so intents built without one, such as the bare share intents,
        // still reach this activity.
        intent.setClass(app, VideoDownloaderBrowserActivity.class);
        // setup() takes the activity through create, start, resume and visible before the test
        // touches its views.
        return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup().get();
    }

    /** Opening a link with the app: a video link reaches the downloader; a YouTube or Facebook page is not claimed. */
    @Test
    public void onlyVideoLinksOpenWithTheApp() {
        // Resolution uses the manifest intent filters that Robolectric loaded for this app.
        PackageManager packages = app.getPackageManager();
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url("/movie.mp4")), "video/mp4")
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        assertEquals(VideoDownloaderBrowserActivity.class.getName(),
                packages.resolveActivity(video, 0).activityInfo.name);
        for (String page : new String[] {"http://www.youtube.com/watch?v=Lm9", "https://m.facebook.com/watch/?v=777"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(page)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(app.getPackageName());
            // An empty result means the app declares no filter for these page links.
            assertTrue(page, packages.queryIntentActivities(view, 0).isEmpty());
        }
    }

    @Test
    public void plainLinkDownloadsIntoFolderAndPostsCompletionNotification() throws Exception {
        server.enqueue(video());
        VideoDownloaderBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/clips/movie.mp4"))));
        // The proposed name is the link's last path segment, so /clips/movie.mp4 gives movie.mp4.
        assertEquals("movie.mp4", ((TextView) activity.findViewById(R.id.editFileName)).getText().toString());
        assertEquals(folder.getAbsolutePath(), ((TextView) activity.findViewById(R.id.textSaveFolder)).getText().toString());

        activity.findViewById(R.id.startBtn).performClick();
        // disclaimerDownload is not cleared in this test, so Start first shows the download
        // disclaimer; Button01 accepts it and lets the download run.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        disclaimer.findViewById(R.id.Button01).performClick();

        File file = new File(folder, "movie.mp4");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "movie.mp4" + app.getString(R.string.downloaded);
        // The completion notification's title is the file name followed by the downloaded string,
        // so its appearance marks the end of the download.
        TestUtil.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // takeRequest returns the first recorded request, proving the path was requested as given.
        assertEquals("/clips/movie.mp4", server.takeRequest().getPath());
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // the progress notification is gone; AppController's own one opens the file through the launcher
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(title, done.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the PendingIntent, showing the tap opens SplashActivity with the
        // saved file's absolute path.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), open.getStringExtra("filePath"));
    }

    @Test
    public void failingLinkEndsCanceledWithFailureToast() throws Exception {
        // A 404 must end the flow as a failure, not save the error body.
        server.enqueue(new MockResponse().setResponseCode(404));
        skipDownloadDisclaimer();
        // No action and no data Uri: the link arrives only as shared text.
        VideoDownloaderBrowserActivity activity = start(new Intent().putExtra(Intent.EXTRA_TEXT, url("/gone/clip.mp4")));
        activity.findViewById(R.id.startBtn).performClick();

        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.failed_to_download), ShadowToast.getTextOfLatestToast());
        // An empty folder shows that no partial or empty file is left after the failure.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void existingFileIsReplacedAfterYes() throws Exception {
        server.enqueue(video());
        File file = new File(folder, "movie.mp4");
        // A one-byte file with the same name triggers the exists question.
        Files.write(file.toPath(), new byte[]{9});
        VideoDownloaderBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/movie.mp4"))));
        activity.findViewById(R.id.startBtn).performClick();

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exist), shadowOf(question).getTitle().toString());
        // The positive button stands for replacing the file.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The length goes from 1 to 16, so the old content was replaced, not kept (1) or appended
        // to (17).
        TestUtil.waitFor(() -> file.length() == VIDEO.length);
    }

    @Test
    public void nameOverFortyCharactersBecomesFileCount() throws Exception {
        // Two files already in the folder, so the count used in the fallback name is 2.
        new File(folder, "a.mp4").createNewFile();
        new File(folder, "b.mp4").createNewFile();
        // The last segment is 41 characters before .mp4 (45 with it), over the limit in the test
        // name, so the proposed name becomes File_2.mp4.
        VideoDownloaderBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url("/a_rather_long_name_of_a_clip_from_the_web.mp4"))));
        assertEquals("File_2.mp4", ((TextView) activity.findViewById(R.id.editFileName)).getText().toString());
    }

    /** Start pressed while the interstitial still loads: the link is downloaded once, not again when the load fails. */
    @Test
    public void startWhileTheAdLoadsDownloadsOnce() throws Exception {
        // Two responses are queued so that a second, unwanted request would be answered and
        // counted instead of hanging.
        server.enqueue(video());
        server.enqueue(video());
        skipDownloadDisclaimer();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url("/movie.mp4"))).setClass(app, VideoDownloaderBrowserActivity.class);
        // Only create() runs, not setup(), so Start is pressed right after creation, with the
        // interstitial still loading.
        VideoDownloaderBrowserActivity activity = Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).create().get();
        activity.findViewById(R.id.startBtn).performClick();

        TestUtil.waitFor(activity::isFinishing);
        TestUtil.waitFor(() -> new File(folder, "movie.mp4").length() == VIDEO.length);
        // The pause and drain give a late ad callback time to arrive and run before the request
        // count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A single request shows that the later ad result did not start the download again.
        assertEquals(1, server.getRequestCount());
    }

    /** An empty share holds no link: the error is shown and closing it leaves, with no crash. */
    @Test
    public void emptySharedTextShowsNoLinkError() {
        // Text that is only whitespace holds no link, so creation ends in the error dialog instead
        // of the name box.
        VideoDownloaderBrowserActivity activity = start(new Intent().putExtra(Intent.EXTRA_TEXT, " "));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noVideoLink), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs what the neutral button posted, so the finish is seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** A link handed only as the videoType and videoUrl extras is named and downloaded like any link. */
    @Test
    public void linkOnlyInVideoUrlExtraDownloads() throws Exception {
        server.enqueue(video());
        skipDownloadDisclaimer();
        // No data Uri and no action: the link and its name come only from the videoUrl extra.
        VideoDownloaderBrowserActivity activity = start(new Intent()
                .putExtra("videoType", "twitter").putExtra("videoUrl", url("/clips/movie.mp4")));
        assertEquals("movie.mp4", ((TextView) activity.findViewById(R.id.editFileName)).getText().toString());
        activity.findViewById(R.id.startBtn).performClick();

        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File file = new File(folder, "movie.mp4");
        TestUtil.waitFor(() -> file.length() == VIDEO.length);
        assertEquals("/clips/movie.mp4", server.takeRequest().getPath());
    }

    @Test
    public void youtubePageListsFormatsByHeightAndChosenOneDownloads() throws Exception {
        // A watch page whose embedded player response lists two progressive and three adaptive
        // formats, including a 144p 3gpp one and an audio-only one.
        String page = "<html><script>var ytInitialPlayerResponse = {\"videoDetails\":{\"title\":\"My clip: part 1\"},"
                + "\"streamingData\":{\"formats\":["
                + "{\"itag\":18,\"url\":\"" + url("/videoplayback?itag=18") + "\",\"mimeType\":\"video/mp4; codecs=\\\"avc1, mp4a\\\"\",\"height\":360,\"fps\":30},"
                + "{\"itag\":17,\"url\":\"" + url("/videoplayback?itag=17") + "\",\"mimeType\":\"video/3gpp\",\"height\":144,\"fps\":8}],"
                + "\"adaptiveFormats\":["
                + "{\"itag\":137,\"url\":\"" + url("/videoplayback?itag=137") + "\",\"mimeType\":\"video/mp4\",\"height\":1080,\"fps\":30},"
                + "{\"itag\":298,\"url\":\"" + url("/videoplayback?itag=298") + "\",\"mimeType\":\"video/mp4\",\"height\":720,\"fps\":60},"
                + "{\"itag\":140,\"url\":\"" + url("/videoplayback?itag=140") + "\",\"mimeType\":\"audio/mp4\",\"averageBitrate\":129000}]}};</script></html>";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The page is served only for the proxied absolute request line of the watch URL;
                // every other request gets the video bytes.
                return request.getRequestLine().contains(" http://www.youtube.com/watch?v=abc123 ") ? new MockResponse().setBody(page) : video();
            }
        });
        skipDownloadDisclaimer();
        proxyToServer();
        String link = "http://www.youtube.com/watch?v=abc123";
        VideoDownloaderBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .putExtra("videoType", "youtube").putExtra("videoUrl", link));
        // The format list appears as a fragment once the page has been fetched and parsed on a
        // worker thread.
        TestUtil.waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        // An absolute URL in the request line shows the page was fetched through the proxy.
        assertEquals("GET http://www.youtube.com/watch?v=abc123 HTTP/1.1", server.takeRequest().getRequestLine());

        Dialog sheet = ((VideoListDialog) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
        assertEquals("My clip: part 1", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView rows = sheet.findViewById(R.id.rv_size);
        // RecyclerView creates child rows only during layout, so without this measure and layout
        // getChildCount() would be 0.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_size_type)).getText().toString());
        }
        // Audio comes first, then the video heights ascending: 360, 720 (whose fps of 60 makes
        // 720P60), then 1080. The 144p 3gpp format gets no row, and averageBitrate 129000 shows as
        // 129 kbit/s.
        assertEquals(Arrays.asList("Audio 129 kbit/s", "360P Normal", "720P60", "1080P Full HD"), labels);

        // Row 1 is 360P Normal, the itag 18 format.
        rows.getChildAt(1).performClick();
        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The file name is the title with its colon dropped, plus -360p.mp4.
        File file = new File(folder, "My clip part 1-360p.mp4");
        TestUtil.waitFor(() -> file.length() == VIDEO.length);
        // The recorded download path confirms that the chosen itag 18 URL was fetched.
        assertEquals("/videoplayback?itag=18", server.takeRequest().getPath());
    }

    @Test
    public void facebookPageVideoIsDownloaded() throws Exception {
        // The page's og:video meta tag carries the real video address, with a query string.
        server.enqueue(new MockResponse().setBody("<html><head><meta property=\"og:video\" content=\""
                + url("/media/42.mp4?sig=a") + "\" /></head></html>"));
        server.enqueue(video());
        skipDownloadDisclaimer();
        proxyToServer();
        String link = "http://www.facebook.com/watch/?v=42";
        VideoDownloaderBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .putExtra("videoType", "facebook").putExtra("videoUrl", link));
        activity.findViewById(R.id.startBtn).performClick();

        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the name is the one the name box offered: taken from the page link, not from the video's address
        File file = new File(folder, ((TextView) activity.findViewById(R.id.editFileName)).getText().toString());
        TestUtil.waitFor(() -> file.length() == VIDEO.length);
        // The first request is the page through the proxy; the second is the media URL taken from
        // the meta tag.
        assertEquals("GET " + link + " HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("/media/42.mp4?sig=a", server.takeRequest().getPath());
    }

    @Test
    public void facebookPageWithoutVideoEndsCanceled() throws Exception {
        // The page has no og:video tag, so there is no video address to extract.
        server.enqueue(new MockResponse().setBody("<html><head><title>no video</title></head></html>"));
        skipDownloadDisclaimer();
        // The link points straight at the local server, so no proxy is needed.
        String link = url("/story/videos/43/");
        VideoDownloaderBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .putExtra("videoType", "facebook").putExtra("videoUrl", link));
        activity.findViewById(R.id.startBtn).performClick();

        TestUtil.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.failed_to_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCompletionNotificationOpensItsOwnFile() throws Exception {
        skipDownloadDisclaimer();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] names = {"first.mp4", "second.ts"}; // ".ts" is an extension the app's list lacks
        for (String name : names) {
            server.enqueue(video());
            // A new activity for each file, and each download is waited for before the next
            // starts, so the two downloads run one after the other.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/" + name)))).findViewById(R.id.startBtn).performClick();
            String title = name + app.getString(R.string.downloaded);
            TestUtil.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));
        }
        for (String name : names) {
            Notification done = shadowOf(nm).getAllNotifications().stream()
                    .filter(n -> (name + app.getString(R.string.downloaded)).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
            // Each notification's intent keeps its own path, so the later download did not
            // overwrite the first notification's extra.
            assertEquals(new File(folder, name).getAbsolutePath(), shadowOf(done.contentIntent).getSavedIntent().getStringExtra("filePath"));
        }
    }
}
