// Stand-in for the Facebook extractor (no registry serves the extractor). It is not the library:
// the constructor starts the work. A worker thread fetches the page over HTTP and takes the video's
// address from its og:video meta tag (og:video, og:video:url or og:video:secure_url) or from its
// "hd_src" / "sd_src" fields; then onExtractionComplete or onExtractionFail runs on the main thread.
package media.facebook.extractor;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FacebookVideoExtractor {
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    /**
     * @param pageUrl  the address of the video's page
     * @param preferHd when true the "hd_src" address comes first; otherwise og:video, then "sd_src",
     *                 then "hd_src"
     */
    public FacebookVideoExtractor(Context context, final String pageUrl, final boolean preferHd) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            try {
                final String address = findVideoAddress(fetch(pageUrl), preferHd);
                if (address == null) {
                    throw new IOException("no video address on " + pageUrl);
                }
                mainHandler.post(() -> onExtractionComplete(new FacebookVideo(address)));
            } catch (final IOException | JSONException e) {
                mainHandler.post(() -> onExtractionFail(e));
            }
        }, "facebook-extract").start();
    }

    protected abstract void onExtractionComplete(FacebookVideo video);

    protected abstract void onExtractionFail(Exception e);

    private static String fetch(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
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

    private static String findVideoAddress(String page, boolean preferHd) throws JSONException {
        String ogVideo = findOgVideo(page);
        String hd = findField(page, "hd_src");
        String sd = findField(page, "sd_src");
        String[] order = preferHd ? new String[]{hd, ogVideo, sd} : new String[]{ogVideo, sd, hd};
        for (String address : order) {
            if (address != null && !address.isEmpty()) {
                return address;
            }
        }
        return null;
    }

    private static String findOgVideo(String page) {
        Matcher tags = META_TAG.matcher(page);
        while (tags.find()) {
            String property = null;
            String content = null;
            Matcher attributes = ATTRIBUTE.matcher(tags.group());
            while (attributes.find()) {
                String name = attributes.group(1).toLowerCase();
                String value = attributes.group(3) != null ? attributes.group(3) : attributes.group(4);
                if (name.equals("property") || name.equals("name")) {
                    property = value;
                } else if (name.equals("content")) {
                    content = value;
                }
            }
            if (content != null && ("og:video".equals(property) || "og:video:url".equals(property)
                    || "og:video:secure_url".equals(property))) {
                return unescapeHtml(content);
            }
        }
        return null;
    }

    /** The string value of "name":"..." (or name:"...") in the page's scripts, unescaped; or null. */
    private static String findField(String page, String name) throws JSONException {
        Matcher matcher = Pattern.compile("\"?" + name + "\"?\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(page);
        if (!matcher.find()) {
            return null;
        }
        return new JSONObject("{\"v\":\"" + matcher.group(1) + "\"}").getString("v");
    }

    private static String unescapeHtml(String text) {
        return text.replace("&quot;", "\"").replace("&#039;", "'").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
