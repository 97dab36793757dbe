// Stand-in for the download library's HTTP downloader type (no registry serves the library). It is
// not the library: what the downloader needs to fetch one URL.
package media.download.core;

import java.io.IOException;

import okhttp3.Response;

public interface HttpDownloader {

    enum Mode {
        /** Downloads run side by side, up to the configuration's concurrent limit. */
        PARALLEL
    }

    /**
     * Requests the URL with GET and returns the answer, whatever its status; the caller closes it.
     *
     * @throws IOException              when there is no answer
     * @throws IllegalArgumentException when the URL is not an http or https URL
     */
    Response execute(String url) throws IOException;
}
