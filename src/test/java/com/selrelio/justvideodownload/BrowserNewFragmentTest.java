/*
 * Drives the browser fragment inside a real MainActivity under Robolectric, with a local mock
 * server standing in for the web. setUp prepares the preferences and the permission so the
 * activity opens on the home screen. Helpers then reach the browser through that screen, type into
 * its address bar, replay WebViewClient and WebChromeClient callbacks, and wait for the fragment's
 * detection thread through its private handler. The tests cover address handling, the menu, the
 * download card, the YouTube preference, and that detection finishes even on a dead address.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.VideoDownloaderBrowserNewActivity;
import com.selrelio.justvideodownload.dialog.YoutubeNotAllowedDialog;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.videoDownload.VideoDetectorListener;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser as a user reaches it (MainActivity after a past first run, HomeFragment's tile or link box).
 * The test plays the WebView: it calls the fragment's WebViewClient / WebChromeClient as a page load would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserNewFragmentTest {
    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.localServer();
        Application app = RuntimeEnvironment.getApplication();
        // Commit, not apply, so the values are on disk before the activity is built on the next
        // lines.
        app.getSharedPreferences("Intro", Context.MODE_PRIVATE).edit().putBoolean("isdone", true).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclaimerFull", false).commit();
        // Makes permission checks for writing storage pass, so the activity asks nothing during
        // the tests.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // youtubeFormatsNeedAllowYoutube routes plain HTTP through the mock server by setting
        // these properties. Clearing them here keeps that routing out of the later tests in the
        // same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /** An address on the local server as a user writes it (the link box wants a host with a dot). */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private BrowserNewFragment browser() throws Exception {
        // The fragment transaction may be committed later, so this waits until the container holds
        // the browser before casting.
        TestUtil.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BrowserNewFragment);
        return (BrowserNewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** HomeFragment's link box with a valid link. */
    private BrowserNewFragment openLink(String link) throws Exception {
        ((EditText) activity.findViewById(R.id.et_home_link)).setText(link);
        // Submits the link as a user would, after which the browser takes HomeFragment's place in
        // the container.
        activity.findViewById(R.id.iv_home_link_submit).performClick();
        return browser();
    }

    private static ShadowWebView web(BrowserNewFragment fragment) {
        // The shadow records what the fragment asked the WebView to do (last loaded address,
        // reloads, going back) and holds the clients it installed.
        return shadowOf(fragment.binding.webView);
    }

    /** Types into the address bar and presses the keyboard's action key. */
    private static void type(BrowserNewFragment fragment, String text) {
        EditText urlText = fragment.binding.urlText;
        urlText.setText(text);
        // The IME options are masked down to the action id, so the listener receives the same
        // action code a keyboard press would send.
        urlText.onEditorAction(urlText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
    }

    /**
     * The page loads a resource; returns once the fragment's worker thread ("Video Extraction Thread") has looked at
     * it: a marker posted behind the detection runs after it, while the main looper runs (the extractor answers there).
     */
    private static void loadResource(BrowserNewFragment fragment, String url) throws Exception {
        WebView webView = fragment.binding.webView;
        web(fragment).getWebViewClient().onLoadResource(webView, url);
        // handler is private, so reflection is the way to reach the worker's Handler.
        Field field = BrowserNewFragment.class.getDeclaredField("handler");
        field.setAccessible(true);
        // The Handler's queue is first in, first out, so a marker posted now runs only after every
        // detection queued before it.
        AtomicBoolean done = new AtomicBoolean();
        ((Handler) field.get(fragment)).post(() -> done.set(true));
        TestUtil.waitFor(done::get);
        // Runs what the detection left on the main thread, such as the extractor's answer, before
        // the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text on screen, in any window (the balloon and the popup menu have windows of their own). */
    private static TextView shown(String text) {
        // WindowManagerGlobal lists every root view, including popup windows that are not in the
        // activity's own hierarchy.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            TextView found = find(windows.getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // Only views that are shown count, so a hidden view with the same text does not match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        // Depth first; the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void typedWordIsSearchedAndTypedHostLoadedOverHttp() throws Exception {
        activity.findViewById(R.id.ll_home_download).performClick();
        BrowserNewFragment fragment = browser();
        // Opening from the home tile shows the bundled welcome page first.
        assertEquals("file:///android_asset/welcome.html", web(fragment).getLastLoadedUrl());

        type(fragment, "cats");
        // A word without a dot goes to a web search over plain HTTP.
        assertEquals("http://www.google.com/search?q=cats", web(fragment).getLastLoadedUrl());
        type(fragment, "www.example.com");
        assertEquals("http://www.example.com", web(fragment).getLastLoadedUrl());
        assertEquals("http://www.example.com", fragment.binding.urlText.getText().toString());

        fragment.binding.reloadCard.performClick();
        // Reload goes to the WebView's reload, not to a new load of the address.
        assertEquals(1, web(fragment).getReloadInvocations());
        fragment.binding.homeCard.performClick();
        // Runs the pending fragment transaction, so the container holds HomeFragment when it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    @Test
    public void facebookAndTwitterVideosOpenThroughTheDownloadPage() throws Exception {
        activity.findViewById(R.id.ll_home_download).performClick();
        BrowserNewFragment fragment = browser();
        // Tweet and Facebook video addresses are not detected here. Instead, the WebView is sent
        // to a download page, with the original address appended to its query.
        String tweet = "https://twitter.com/someone/status/1234567890";
        web(fragment).getWebViewClient().onLoadResource(fragment.binding.webView, tweet);
        assertEquals("https://qdownloader.io/download?url=" + tweet, web(fragment).getLastLoadedUrl());
        String facebook = "https://www.facebook.com/somepage/videos/1234567890/";
        web(fragment).getWebViewClient().onLoadResource(fragment.binding.webView, facebook);
        assertEquals("https://qdownloader.io/download?url=" + facebook, web(fragment).getLastLoadedUrl());
    }

    @Test
    public void moreMenuOffersWhatTheHistoryAllows() throws Exception {
        activity.findViewById(R.id.ll_home_download).performClick();
        BrowserNewFragment fragment = browser();
        // Two history entries mean going back is possible and going forward is not, which decides
        // the menu items below.
        web(fragment).pushEntryToHistory("file:///android_asset/welcome.html");
        type(fragment, "www.example.com");
        web(fragment).pushEntryToHistory("http://www.example.com");

        fragment.binding.moreIcon.performClick();
        // Gives the popup time to appear before its texts are looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shown(activity.getString(R.string.home)));
        assertNotNull(shown(activity.getString(R.string.reload)));
        assertNull(shown(activity.getString(R.string.forward)));
        // The item is found by its text; the loop climbs to the row that is a direct child of the
        // menu's ListView, which is the view performItemClick needs.
        View back = shown(activity.getString(R.string.back));
        while (!(back.getParent() instanceof ListView)) back = (View) back.getParent();
        ListView list = (ListView) back.getParent();
        list.performItemClick(back, list.getPositionForView(back), 0);
        assertEquals(1, web(fragment).getGoBackInvocations());
    }

    @Test
    public void videoResourceLeadsToTheConfirmScreenWithItsModel() throws Exception {
        String page = url("/watch.html");
        BrowserNewFragment fragment = openLink(page);
        assertEquals(page, web(fragment).getLastLoadedUrl());
        WebView webView = fragment.binding.webView;
        // Progress below 100 shows the bar with that value.
        web(fragment).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, fragment.binding.browserProgress.getVisibility());
        assertEquals(40, fragment.binding.browserProgress.getProgress());

        // The detection's header request gets this answer. Its video/mp4 type and its 2048-byte
        // body become the model's type "mp4" and size "2048".
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(new byte[2048])));
        String clip = url("/media/clip.mp4");
        loadResource(fragment, clip);
        web(fragment).getWebViewClient().onPageFinished(webView, page);
        web(fragment).getWebChromeClient().onProgressChanged(webView, 100);
        // Progress 100 hides the bar, while the card stays visible because a video was found.
        assertEquals(View.GONE, fragment.binding.browserProgress.getVisibility());
        assertEquals(View.VISIBLE, fragment.binding.downloadCard.getVisibility());

        fragment.binding.downloadCard.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDownloaderBrowserNewActivity.class.getName(), started.getComponent().getClassName());
        // The confirm screen receives the model as a serializable extra under "videoModel".
        VideoModel model = (VideoModel) started.getSerializableExtra("videoModel");
        assertEquals(clip, model.getLink());
        assertEquals(webView.getTitle(), model.getName()); // Robolectric's WebView gives the page address as title
        assertEquals("2048", model.getSize());
        assertEquals("mp4", model.getType());
        assertEquals(page, model.getPage());
        assertFalse(model.isChunked());

        // The download was started: what was found is forgotten, the card only hints again.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        fragment.binding.downloadCard.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resourcesLoadedWhileTheWorkerIsBusyAreEachLookedAt() throws Exception {
        String page = url("/page.html");
        BrowserNewFragment fragment = openLink(page);
        // A task posted first to the worker's handler blocks it, so the next resources queue up
        // behind it.
        CountDownLatch busy = new CountDownLatch(1); // the worker thread is still at an earlier resource
        Field field = BrowserNewFragment.class.getDeclaredField("handler");
        field.setAccessible(true);
        ((Handler) field.get(fragment)).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(new byte[2048])));
        String clip = url("/media/clip.mp4");
        // Two resources arrive while the worker is blocked. Both must still be handled once it is
        // released.
        web(fragment).getWebViewClient().onLoadResource(fragment.binding.webView, clip);
        web(fragment).getWebViewClient().onLoadResource(fragment.binding.webView, url("/style.css"));
        busy.countDown();
        // loadResource's marker queues behind all three resources, so returning means every one of
        // them has been handled.
        loadResource(fragment, url("/favicon.ico"));
        // Only the clip reached the server among the three resources; the stylesheet and the icon
        // made no request.
        assertEquals(1, server.getRequestCount());
        assertEquals(View.VISIBLE, fragment.binding.downloadCard.getVisibility());

        fragment.binding.downloadCard.performClick();
        // The model is still the clip's, with the page it was found on, although other resources
        // came after it.
        VideoModel model = (VideoModel) shadowOf(activity).getNextStartedActivity().getSerializableExtra("videoModel");
        assertEquals(clip, model.getLink());
        assertEquals(page, model.getPage());
    }

    @Test
    public void resourceThatIsNoVideoShowsNothingAndTheCardHints() throws Exception {
        BrowserNewFragment fragment = openLink(url("/page.html"));
        // A text/html answer is neither video nor a playlist, so the detection reports nothing.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html></html>"));
        loadResource(fragment, url("/embed/player.html"));
        assertEquals(1, server.getRequestCount());

        fragment.binding.downloadCard.performClick();
        // The hint appears in a window of its own once the main looper runs; shown searches every
        // window for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(shown(activity.getString(R.string.try_to_play_video_or_refresh_page)));
    }

    @Test
    public void youtubeFormatsNeedAllowYoutube() throws Exception {
        // Sends the process's plain HTTP requests to the mock server, so the extractor's fetch of
        // the watch page is answered locally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        activity.findViewById(R.id.ll_home_download).performClick();
        BrowserNewFragment fragment = browser();
        // Typed without a scheme, the address is loaded over http, so the proxy settings catch it.
        type(fragment, "www.youtube.com/watch?v=abc123");
        assertEquals("http://www.youtube.com/watch?v=abc123", web(fragment).getLastLoadedUrl());
        // A watch page with one muxed format (itag 18, height 360, 30 fps) and a title. This is
        // what the extractor parses.
        server.enqueue(new MockResponse().setBody("<script>var ytInitialPlayerResponse = {\"streamingData\":{\"formats\":["
                + "{\"itag\":18,\"url\":\"http://r1.googlevideo.com/videoplayback?itag=18\",\"mimeType\":\"video/mp4; codecs=\\\"avc1\\\"\",\"height\":360,\"fps\":30}]},"
                + "\"videoDetails\":{\"title\":\"A clip\"}};</script>"));
        // The resource is an embed address, but the page host is YouTube, so run hands the page
        // address to the extractor.
        loadResource(fragment, "http://www.youtube.com/embed/abc123");
        // Through a proxy, the request line carries the full address, which shows the page the
        // extractor fetched.
        assertTrue(server.takeRequest().getRequestLine().contains("www.youtube.com/watch?v=abc123"));

        fragment.binding.downloadCard.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without allow_youtube, the card opens this dialog and starts no activity.
        assertTrue(dialog instanceof YoutubeNotAllowedDialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.findViewById(R.id.btn_common_alert_ok).performClick();
        assertFalse(dialog.isShowing());

        LanguageManager.putBooleanPref(activity, "allow_youtube", true);
        // With the preference set, the same click starts the confirm screen with the format list.
        fragment.binding.downloadCard.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDownloaderBrowserNewActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<VideoInfo> list = (ArrayList<VideoInfo>) started.getSerializableExtra("videoModelList");
        assertEquals(1, list.size());
        VideoInfo format = list.get(0);
        // The getters give back the constructor's arguments as extractYoutube passes them:
        // getExtension gives the "youtube" marker, getQuality the link, getUrl the file extension
        // and getSize the title.
        assertEquals("youtube", format.getExtension());
        assertEquals("http://r1.googlevideo.com/videoplayback?itag=18", format.getQuality());
        assertEquals("mp4", format.getUrl());
        assertEquals("A clip", format.getSize());
    }

    @Test
    public void unreachableResourceStillFinishesTheDetection() throws Exception {
        int closedPort;
        // Binds to a free port and closes it at once, so a connection to that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        final ArrayList<String> calls = new ArrayList<>();
        VideoDetectorListener listener = new VideoDetectorListener() {
            @Override
            public void restoreDefaultSsl(boolean originalFlag) {
                calls.add("restoreDefaultSsl");
            }

            @Override
            public void onVideoDetected(VideoModel videoModel) {
                calls.add("onVideoDetected");
            }

            @Override
            public void onVideoListDetected(ArrayList<VideoInfo> videoInfoList) {
                calls.add("onVideoListDetected");
            }

            @Override
            public void onDetectionFinished() {
                calls.add("onDetectionFinished");
            }
        };
        listener.setSource("http://127.0.0.1:" + closedPort + "/clip.mp4", url("/page.html"), "Page");
        // Called directly on the test thread. The refused connection throws inside readHeaders,
        // and run catches it.
        listener.run();
        // Neither result callback fires. restoreDefaultSsl comes first, from the inner finally,
        // and onDetectionFinished comes last.
        assertEquals("[restoreDefaultSsl, onDetectionFinished]", calls.toString());
    }
}
