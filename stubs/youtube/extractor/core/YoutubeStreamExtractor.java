// Stand-in for the YouTube extractor (no registry serves the extractor). It is not the library:
// extract() fetches the page of the link over HTTP on a worker thread, reads the player response the
// page carries (ytInitialPlayerResponse: streamingData.formats and adaptiveFormats, videoDetails.title)
// and hands the formats that carry a plain "url", keyed by itag, to onExtractionComplete on the main
// thread. Formats that only carry a signatureCipher are left out (no deciphering here). When the page
// cannot be fetched or holds no such format, files is null.
package youtube.extractor.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YoutubeStreamExtractor {
    private static final String TAG = "YoutubeStreamExtractor";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final Pattern PLAYER_RESPONSE = Pattern.compile("ytInitialPlayerResponse\\W{0,4}=\\s*\\{");

    private final Handler mainHandler;

    public YoutubeStreamExtractor(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Runs on the main thread once extraction has finished.
     *
     * @param files    the streams keyed by itag, or null when there are none
     * @param metadata the title (and extension), or null when the page held no player response
     */
    public abstract void onExtractionComplete(SparseArray<StreamFile> files, VideoMetadata metadata);

    /**
     * @param link            the page of the video (youtube.com/watch?v=..., youtu.be/...)
     * @param includeAdaptive also list the adaptive formats (video only and audio only)
     * @param includeWebm     also list the WebM formats
     */
    public void extract(final String link, final boolean includeAdaptive, final boolean includeWebm) {
        new Thread(() -> {
            SparseArray<StreamFile> files = null;
            VideoMetadata metadata = null;
            try {
                JSONObject playerResponse = findPlayerResponse(fetch(link));
                if (playerResponse != null) {
                    SparseArray<StreamFile> found = new SparseArray<>();
                    String extension = null;
                    JSONObject streamingData = playerResponse.optJSONObject("streamingData");
                    if (streamingData != null) {
                        extension = readFormats(streamingData.optJSONArray("formats"), false, includeWebm, found);
                        if (includeAdaptive) {
                            readFormats(streamingData.optJSONArray("adaptiveFormats"), true, includeWebm, found);
                        }
                    }
                    JSONObject details = playerResponse.optJSONObject("videoDetails");
                    metadata = new VideoMetadata(details != null ? details.optString("title", "") : "", extension);
                    if (found.size() > 0) {
                        files = found;
                    }
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "extraction failed for " + link, e);
            }
            final SparseArray<StreamFile> result = files;
            final VideoMetadata resultMetadata = metadata;
            mainHandler.post(() -> onExtractionComplete(result, resultMetadata));
        }, "youtube-extract").start();
    }

    private static String fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept-Language", "en");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The JSON object assigned to ytInitialPlayerResponse, or null when the page holds none. */
    private static JSONObject findPlayerResponse(String page) throws JSONException {
        Matcher matcher = PLAYER_RESPONSE.matcher(page);
        while (matcher.find()) {
            int start = matcher.end() - 1;
            int end = endOfObject(page, start);
            if (end > start) {
                return new JSONObject(page.substring(start, end + 1));
            }
        }
        return null;
    }

    /** The index of the brace that closes the object opened at start, or -1. */
    private static int endOfObject(String text, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Adds the formats of the array that carry a url to files; returns the extension of the first one
     * added, or null.
     */
    private static String readFormats(JSONArray formats, boolean adaptive, boolean includeWebm, SparseArray<StreamFile> files) {
        String firstExtension = null;
        if (formats == null) {
            return null;
        }
        for (int i = 0; i < formats.length(); i++) {
            JSONObject format = formats.optJSONObject(i);
            if (format == null || !format.has("url") || !format.has("itag")) {
                continue;
            }
            String mimeType = format.optString("mimeType", "");
            boolean audioOnly = mimeType.startsWith("audio/");
            String extension = extensionOf(mimeType);
            if (!includeWebm && "webm".equals(extension)) {
                continue;
            }
            int height = audioOnly ? -1 : format.optInt("height", -1);
            int fps = audioOnly ? -1 : format.optInt("fps", -1);
            int audioBitrate = -1;
            if (audioOnly) {
                long bitrate = format.optLong("averageBitrate", format.optLong("bitrate", -1));
                audioBitrate = bitrate > 0 ? (int) Math.round(bitrate / 1000.0) : -1;
            }
            StreamFormat streamFormat = new StreamFormat(extension, height, fps, audioBitrate, adaptive);
            files.put(format.optInt("itag"), new StreamFile(streamFormat, format.optString("url")));
            if (firstExtension == null) {
                firstExtension = extension;
            }
        }
        return firstExtension;
    }

    /** "video/mp4; codecs=..." gives "mp4", "audio/mp4" gives "m4a", "video/3gpp" gives "3gp". */
    private static String extensionOf(String mimeType) {
        int semicolon = mimeType.indexOf(';');
        String type = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim();
        switch (type) {
            case "audio/mp4":
                return "m4a";
            case "video/3gpp":
                return "3gp";
            default:
                int slash = type.indexOf('/');
                return slash >= 0 ? type.substring(slash + 1) : type;
        }
    }
}
