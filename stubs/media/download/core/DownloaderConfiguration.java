// Stand-in for the download library's configuration (no registry serves the library). It is not the
// library: the settings AppController makes, handed to Downloader.Impl.setDefaultInstanceConfiguration.
package media.download.core;

import android.content.Context;

import media.download.okhttp.OkHttpDownloader;
import okhttp3.OkHttpClient;

public final class DownloaderConfiguration {
    final Context context;
    final int concurrentLimit;
    final HttpDownloader httpDownloader;
    final DownloadNotificationManager notificationManager;

    private DownloaderConfiguration(Builder builder) {
        context = builder.context;
        concurrentLimit = builder.concurrentLimit;
        httpDownloader = builder.httpDownloader != null
                ? builder.httpDownloader
                : new OkHttpDownloader(new OkHttpClient(), HttpDownloader.Mode.PARALLEL);
        notificationManager = builder.notificationManager;
    }

    public static class Builder {
        private final Context context;
        private int concurrentLimit = 1;
        private HttpDownloader httpDownloader;
        private DownloadNotificationManager notificationManager;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** How many downloads run at once; more wait as QUEUED. At least 1. */
        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = Math.max(1, limit);
            return this;
        }

        public Builder setHttpDownloader(HttpDownloader httpDownloader) {
            this.httpDownloader = httpDownloader;
            return this;
        }

        /** Without one, no notification is shown. */
        public Builder setNotificationManager(DownloadNotificationManager notificationManager) {
            this.notificationManager = notificationManager;
            return this;
        }

        public DownloaderConfiguration build() {
            return new DownloaderConfiguration(this);
        }
    }
}
