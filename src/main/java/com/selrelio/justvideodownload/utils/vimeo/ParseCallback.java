/*
 * Looks up the downloadable files of a Vimeo video and reports them through three abstract
 * callbacks that subclasses implement. init stores the page and video URLs and resets the run
 * counter. run then checks that the video URL's host contains vimeo.com, pulls the numeric id from
 * the page URL and fetches that video's player config. fetchVideoFiles parses the config JSON,
 * turns each progressive file entry into a VideoInfo with title, owner name, duration and a size
 * probed from the file's own stream, and hands the list to onVideosFound. Fetch and parse errors
 * are logged rather than rethrown, so onComplete still runs once the fetch ends, whether or not
 * videos were found.
 */
package com.selrelio.justvideodownload.utils.vimeo;

import android.util.Log;

import com.selrelio.justvideodownload.VideoInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParseCallback implements Runnable
{
    /**
     * Counts runs of this instance in progress; run raises it on entry and lowers it on exit.
     */
    private final AtomicInteger runCount = new AtomicInteger();

    private String pageUrl;
    private String videoUrl;

    public void init(String pageUrl, String videoUrl, String userAgent)
    {
        this.videoUrl = videoUrl;
        this.pageUrl = pageUrl;

        // Reset so a reused instance starts its next run with no stale count.
        runCount.set(0);
    }

    public abstract void onStart();

    public abstract void onVideosFound(ArrayList<VideoInfo> videos);

    public abstract void onComplete(boolean success);

    @Override
    public void run()
    {
        this.runCount.incrementAndGet();
        boolean success = true;

        onStart();
        Log.i("VideoContentSearch", "retreiving headers from " + pageUrl);
        try
        {
            URL url = new URL(this.videoUrl);
            String host = url.getHost();
            // The host comes from the video URL while the id comes from the page URL, so both must
            // be set; any other host ends the run with no fetch and no onVideosFound call.
            if (host.contains("vimeo.com"))
            {
                String videoId = extractVideoId(this.pageUrl);
                if (videoId != null && ! videoId.isEmpty())
                {
                    fetchVideoFiles(videoId);

                }
            }

        } catch (Exception e)
        {
            // Any URL, network or JSON error from the fetch lands here and is only logged.
            e.printStackTrace();
        }

        this.runCount.decrementAndGet();
        // Reports failure only when another run of this instance is still counted as this one
        // ends; a failed fetch by itself still reports true.
        if(runCount.get() > 0) success = false;

        onComplete(success);

    }

    public static String extractVideoId(String url)
    {
        // Group 5 is the 6 to 11 digit id after optional path segments made of letters; for
        // vimeo.com/channels/staff/123456789 it yields 123456789.
        String regex = "(https?://)?(www.)?(player.)?vimeo.com/([a-z]*/)*([0-9]{6,11})[?]?.*";
        String formatId = null;

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        // Returns on the first match, so the loop body runs at most once; no match gives null.
        while (matcher.find())
        {
            formatId = matcher.group(5);
            return formatId;
        }
        return null;
    }


    private void fetchVideoFiles(String videoID) throws IOException, JSONException
    {
        URL url;
        HttpsURLConnection con = null;
        InputStream is;
        BufferedReader reader;
        StringBuilder textBuilder;
        String line;

        // The id takes the place of the two dashes in the player config address.
        String myURL = "https://player.vimeo.com/video/--/config".replace("--", videoID);

        try
        {
            url = new URL(myURL);
            con = (HttpsURLConnection) url.openConnection();
            try{
                con.connect();
            }catch(IllegalStateException e){
                e.printStackTrace();
            }

            is = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            textBuilder = new StringBuilder();
            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = reader.readLine()) != null)
            {
                textBuilder.append(line);
            }

            // A missing request.files.progressive or video title, duration or owner name throws
            // JSONException, which propagates to run.
            JSONObject jSONResult = new JSONObject(textBuilder.toString());
            JSONObject request = jSONResult.getJSONObject("request");
            JSONObject video = jSONResult.getJSONObject("video");
            String title = video.getString("title");
            int duration = video.getInt("duration");
            JSONObject owner = video.getJSONObject("owner");
            String author = owner.getString("name");
            JSONObject files = request.getJSONObject("files");
            JSONArray progressives = files.getJSONArray("progressive");
            ArrayList<VideoInfo> encodingsArrayList = new ArrayList<VideoInfo>();


            for (int i = 0; i < progressives.length(); i++)
            {
                String quality = null;
                String videoUrl = null;
                String mimeType = null;

                // Each entry is split by hand into "key:value" pairs
                String source = progressives.getString(i).replace("{", "").replace("}", "");
                List<String> pairs = new ArrayList<String>(Arrays.asList(source.split(",")));
                for (int iter = 0; iter < pairs.size(); iter++)
                {
                    // Quotes are stripped before splitting at the first colon, so
                    // "url":"https:\/\/host" gives key url and value https:\/\/host, which then
                    // loses its backslashes.
                    pairs.set(iter, pairs.get(iter).replace("\"", ""));
                    String key = pairs.get(iter).substring(0, pairs.get(iter).indexOf(":"));
                    String value = pairs.get(iter).substring(pairs.get(iter).indexOf(":") + 1, pairs.get(iter).length());
                    if (key.equals("url"))
                    {
                        videoUrl = value.replace("\\", "");
                    }
                    if (key.equals("quality"))
                    {
                        quality = value.replace("\\", "").replace(":", "");
                    }
                    if (key.equals("mime"))
                    {
                        // For example video/mp4 becomes mp4.
                        mimeType = value.replace("\\", "").replace("video/", "").replace(":","");
                    }
                }

                // Entries lacking any of the three fields are skipped.
                if(quality != null && videoUrl != null && mimeType != null){
                    // File size is taken from the content length of the stream
                    String filesize = "";
                    try {
                        URL url2 = new URL(videoUrl);
                        HttpsURLConnection conn = (HttpsURLConnection) url2.openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();
                        InputStream inputStream = conn.getInputStream();
                        // getContentLength gives -1 when the length is unknown; if the probe
                        // fails, the size stays an empty string.
                        filesize = String.valueOf(conn.getContentLength());
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    VideoInfo encodings = new VideoInfo(quality, videoUrl, mimeType, title, author, filesize, String.valueOf(duration), false);
                    encodingsArrayList.add(encodings);
                }
            }

            // Called once per successful parse, possibly with an empty list.
            onVideosFound(encodingsArrayList);

        } catch (MalformedURLException e)
        {
            // Only a malformed config address is handled here; IO and JSON errors go up to run.
            e.printStackTrace();
        } finally
        {
            // Closes the config's stream and connection, also when reading or parsing failed.
            if (con != null) con.disconnect();
        }
    }
}
