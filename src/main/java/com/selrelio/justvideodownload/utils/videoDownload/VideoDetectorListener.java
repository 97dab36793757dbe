/*
 * Classifies one resource the browser saw and hands downloadable media to the subclass callbacks.
 * setSource stores the addresses, and run copies them and picks one of three paths by host: the
 * YouTube extractor (waited for through a latch), the Vimeo parser run inline, or a header request
 * for anything else. Results are held until the network work ends and restoreDefaultSsl has been
 * called, and only then reported. Any exception is logged and swallowed. Subclasses supply the
 * four callbacks.
 */
package com.selrelio.justvideodownload.utils.videoDownload;

import android.util.Log;
import android.util.SparseArray;

import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.VideoInfo;
import com.selrelio.justvideodownload.utils.vimeo.ParseCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import youtube.extractor.core.StreamFile;
import youtube.extractor.core.VideoMetadata;
import youtube.extractor.core.YoutubeStreamExtractor;

/**
 * Looks at one resource loaded by a page, given to setSource, and reports what can be downloaded
 * from it. run() does network work and waits for the YouTube extractor, so it must run on a worker
 * thread, never on the main thread.
 * <ul>
 * <li>a page on youtube.com or youtu.be: the extractor's formats, as a VideoInfo list whose
 * extension is "youtube" (onVideoListDetected);</li>
 * <li>a resource on vimeo.com: the list ParseCallback finds (onVideoListDetected);</li>
 * <li>otherwise the resource is asked for its headers: a video/* answer is reported as a
 * VideoModel (onVideoDetected), and an HLS playlist (mpegurl) of a twitter.com, myspace.com or
 * metacafe.com page as a chunked VideoModel with that website.</li>
 * </ul>
 * restoreDefaultSsl runs once the network work is over, and onDetectionFinished runs last, whatever
 * happened.
 */
public abstract class VideoDetectorListener implements Runnable {

    /**
     * Used both as the connect timeout and as the read timeout in readHeaders, so a silent server
     * can hold a run for about 15 seconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * The upper bound for waiting on the extractor's callback; once it passes, the YouTube path
     * reports nothing.
     */
    private static final long EXTRACTION_TIMEOUT_SECONDS = 60;
    /**
     * Page hosts whose HLS playlists are accepted; readHeaders also matches their subdomains.
     */
    private static final String[] CHUNKED_WEBSITES = new String[]{"twitter.com", "myspace.com", "metacafe.com"};

    /**
     * These are read by run only once, at its start, where they are copied into locals.
     */
    private String resourceUrl;
    private String pageUrl;
    private String title;

    /**
     * @param resourceUrl the address of the resource the page loaded
     * @param pageUrl     the address of the page itself
     * @param title       the page title, used as the file name
     */
    public void setSource(String resourceUrl, String pageUrl, String title) {
        this.resourceUrl = resourceUrl;
        this.pageUrl = pageUrl;
        this.title = title;
    }

    /**
     * Called when the network work of a run is over. originalFlag is true when the default SSL
     * socket factory is still the one that was in place when the run started.
     */
    public abstract void restoreDefaultSsl(boolean originalFlag);

    public abstract void onVideoDetected(VideoModel videoModel);

    public abstract void onVideoListDetected(ArrayList<VideoInfo> videoInfoList);

    public abstract void onDetectionFinished();

    @Override
    public void run() {
        // Copying once means the later steps, and the log line in the catch, all use the same
        // values even if setSource is called again during the run.
        final String resourceUrl = this.resourceUrl;
        final String pageUrl = this.pageUrl;
        final String title = this.title;
        try {
            VideoModel videoModel = null;
            ArrayList<VideoInfo> videoList = null;
            // Taken before any connection, so the finally can tell whether the work replaced the
            // process-wide default factory.
            SSLSocketFactory originalFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            try {
                String pageHost = hostOf(pageUrl);
                String resourceHost = hostOf(resourceUrl);
                // YouTube is decided by the page host, because the resource may be any file a
                // watch page loads. For Vimeo and for the header check, the resource host decides
                // instead. The Vimeo test uses contains, so player.vimeo.com also matches.
                if (pageHost != null && isYoutubeHost(pageHost)) {
                    videoList = extractYoutube(pageUrl, title);
                } else if (resourceHost != null && resourceHost.contains("vimeo.com")) {
                    videoList = parseVimeo(resourceUrl, pageUrl, title);
                } else if (resourceHost != null) {
                    // Reached only for a resource with a parsable host. An address without one
                    // gets no request, and the run reports nothing.
                    videoModel = readHeaders(resourceUrl, pageUrl, pageHost, title);
                }
            } finally {
                // Sits in the inner finally, so restoreDefaultSsl runs even when the extraction or
                // the request throws, and always before any result callback. The factories are
                // compared by identity.
                restoreDefaultSsl(originalFactory == HttpsURLConnection.getDefaultSSLSocketFactory());
            }
            // At most one of the two results is non-null, since the three branches exclude each
            // other.
            if (videoModel != null) {
                onVideoDetected(videoModel);
            }
            if (videoList != null) {
                onVideoListDetected(videoList);
            }
        } catch (Exception e) {
            // Also catches exceptions from restoreDefaultSsl and from the subclass's result
            // callbacks. All of them end in a log line, not a rethrow.
            Log.i("VideoContentSearch", "detection failed for " + resourceUrl);
            e.printStackTrace();
        } finally {
            // Runs after a result, after no result and after a caught exception, so a caller
            // waiting for the end of a run is always released.
            onDetectionFinished();
        }
    }

    /**
     * Asks the resource for its headers. A GET whose body is never read, since some servers sign
     * their links for GET only.
     */
    private VideoModel readHeaders(String resourceUrl, String pageUrl, String pageHost, String title) throws Exception {
        // openConnection does not connect yet. A non-HTTP scheme such as file gives a different
        // connection type, and the next check returns null for it.
        URLConnection urlConnection = new URL(resourceUrl).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");
            connection.connect();
            // A status of 400 or more means the run reports nothing for this resource.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            String contentType = connection.getContentType();
            if (contentType == null) {
                return null;
            }
            // Drops parameters and case, so "Video/MP4; codecs=x" gives "video/mp4".
            String mimeType = contentType.split(";")[0].trim().toLowerCase();
            Log.i("VideoContentSearch", "content type of " + resourceUrl + ": " + mimeType);
            if (mimeType.startsWith("video/")) {
                // "video/mp4" gives the type "mp4".
                VideoModel videoModel = new VideoModel();
                // Content-Length is stored as the server sent it, as a string; it is null when the
                // header is absent.
                videoModel.setSize(connection.getHeaderField("Content-Length"));
                videoModel.setType(mimeType.substring(mimeType.indexOf('/') + 1));
                videoModel.setLink(resourceUrl);
                videoModel.setName(title);
                videoModel.setPage(pageUrl);
                videoModel.setWebsite(pageHost);
                videoModel.setChunked(false);
                return videoModel;
            }
            // Covers both common HLS playlist types, application/vnd.apple.mpegurl and
            // application/x-mpegurl. Only the page host is checked against the list, not the
            // resource host.
            if (mimeType.contains("mpegurl") && pageHost != null) {
                for (String website : CHUNKED_WEBSITES) {
                    if (pageHost.equals(website) || pageHost.endsWith("." + website)) {
                        // DownloaderService joins the playlist's chunks: .ts files for twitter and
                        // myspace, .mp4 files for metacafe.
                        VideoModel videoModel = new VideoModel();
                        videoModel.setType(website.equals("metacafe.com") ? "mp4" : "ts");
                        videoModel.setLink(resourceUrl);
                        videoModel.setName(title);
                        videoModel.setPage(pageUrl);
                        videoModel.setWebsite(website);
                        videoModel.setChunked(true);
                        return videoModel;
                    }
                }
            }
            return null;
        } finally {
            // Runs on every return path, including after a video answer whose body was never read.
            connection.disconnect();
        }
    }

    /**
     * Runs ParseCallback on this thread. The id is taken from the resource when it holds one, as
     * an embedded player does, and from the page otherwise.
     */
    private ArrayList<VideoInfo> parseVimeo(String resourceUrl, String pageUrl, String title) {
        // Filled by onVideosFound. It is read only after vimeoParser.run() has returned on this
        // thread.
        final ArrayList<VideoInfo> found = new ArrayList<>();
        ParseCallback vimeoParser = new ParseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onVideosFound(ArrayList<VideoInfo> videos) {
                found.addAll(videos);
            }

            @Override
            public void onComplete(boolean success) {
            }
        };
        // If extractVideoId finds an id in the resource, the resource is the id source. Otherwise
        // the page is used, except when the page is null, in which case the resource is passed
        // anyway.
        String idSource = ParseCallback.extractVideoId(resourceUrl) != null || pageUrl == null ? resourceUrl : pageUrl;
        vimeoParser.init(idSource, resourceUrl, title);
        vimeoParser.run();
        return found;
    }

    /**
     * Starts the extractor for the page and waits for its answer, which arrives on the main
     * thread. Dash video-only streams are left out, since they carry no sound.
     */
    private ArrayList<VideoInfo> extractYoutube(String pageUrl, String title) throws InterruptedException {
        // Released by the extractor's callback. If run were on the main thread, that callback
        // could not arrive, and the wait would last the full 60 seconds.
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element holders let the anonymous callback hand its results back. countDown and
        // await make the callback's writes visible to this thread.
        final ArrayList<SparseArray<StreamFile>> filesHolder = new ArrayList<>();
        final ArrayList<VideoMetadata> metadataHolder = new ArrayList<>();
        new YoutubeStreamExtractor(AppController.getInstance()) {
            @Override
            public void onExtractionComplete(SparseArray<StreamFile> files, VideoMetadata videoMetadata) {
                filesHolder.add(files);
                metadataHolder.add(videoMetadata);
                latch.countDown();
            }
        }.extract(pageUrl, true, false);
        // await gives false on timeout. An answer arriving later still fills the holders, but
        // nothing reads them.
        if (!latch.await(EXTRACTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            Log.i("VideoContentSearch", "no answer from the extractor for " + pageUrl);
            return null;
        }
        // Both holders are certain to have an entry here, because the latch reaches zero only
        // after both adds.
        SparseArray<StreamFile> files = filesHolder.get(0);
        VideoMetadata metadata = metadataHolder.get(0);
        // A null map means no streams; this run then reports nothing.
        if (files == null) {
            return null;
        }
        // Falls back to the page title when the metadata is null or its title is null or empty.
        String videoTitle = metadata != null && metadata.getTitle() != null && !metadata.getTitle().isEmpty() ? metadata.getTitle() : title;
        AppController context = AppController.getInstance();
        ArrayList<VideoInfo> videoList = new ArrayList<>();
        // valueAt walks the SparseArray's entries in ascending key order, so the list follows that
        // order.
        for (int i = 0; i < files.size(); i++) {
            StreamFile file = files.valueAt(i);
            if (file == null || file.getUrl() == null) {
                continue;
            }
            // For a dash container, the height tells the two kinds apart. A positive height means
            // video only, which is skipped. Zero means an audio stream, labelled as the audio
            // string, the bitrate and the kbit_s string, so a bitrate of 128 gives audio + " 128 "
            // + kbit_s.
            int height = file.getFormat().getHeight();
            String label;
            if (file.getFormat().isDashContainer()) {
                if (height > 0) {
                    continue;
                }
                label = context.getString(R.string.audio) + " " + file.getFormat().getAudioBitrate() + " " + context.getString(R.string.kbit_s);
            } else {
                // Muxed stream: the height followed by the p60 string at exactly 60 fps, or by the
                // p string otherwise. A 720 stream at 30 fps gives "720" plus the p string.
                label = height + (file.getFormat().getFps() == 60 ? context.getString(R.string.p60) : context.getString(R.string.p));
            }
            // The argument order of ParseCallback: label, link, file extension, title, "youtube"
            // (read back by getExtension), size.
            videoList.add(new VideoInfo(label, file.getUrl(), file.getFormat().getExtension(), videoTitle, "youtube", "", null, false));
        }
        return videoList;
    }

    /**
     * The test ignores case and accepts the bare domains and any subdomain, such as m.youtube.com,
     * but not a look-alike like notyoutube.com.
     */
    private static boolean isYoutubeHost(String host) {
        host = host.toLowerCase();
        return host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtu.be") || host.endsWith(".youtu.be");
    }

    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = new URL(url).getHost();
            return host == null || host.isEmpty() ? null : host;
        } catch (Exception e) {
            return null;
        }
    }
}
