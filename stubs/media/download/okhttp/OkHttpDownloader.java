// Stand-in for the download library's OkHttp downloader module (no registry serves the library). It
// is not the library: it makes the GET requests through the OkHttpClient it is given.
package media.download.okhttp;

import java.io.IOException;

import media.download.core.HttpDownloader;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader implements HttpDownloader {
    private final OkHttpClient client;
    private final Mode mode;

    public OkHttpDownloader(OkHttpClient client, Mode mode) {
        this.client = client;
        this.mode = mode;
    }

    @Override
    public Response execute(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return client.newCall(request).execute();
    }
}
