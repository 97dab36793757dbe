// Stand-in for the download library's client (no registry serves the library). It is not the
// library: Impl is the one implementation, built from the configuration set with
// setDefaultInstanceConfiguration. enqueue fetches the request's URL through the configured
// HttpDownloader into the request's file on worker threads (at most the configured number at once),
// moves the download through QUEUED, DOWNLOADING, then COMPLETED or FAILED, and tells the listeners
// and the notification manager of every step on the main thread.
package media.download.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import media.download.util.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public interface Downloader {

    /** Registers a listener for every download of this downloader; returns this downloader. */
    Downloader addListener(DownloadListener listener);

    /**
     * Queues the request. Exactly one of the two callbacks runs, once, on the main thread:
     * onEnqueued when the server has accepted the request (a 2xx answer) and the transfer starts,
     * onError when the request cannot be made, the server refuses it, or the file cannot be
     * created. A transfer that breaks off later is told to the listeners only.
     */
    void enqueue(DownloadRequest request, Callback<DownloadRequest> onEnqueued, Callback<DownloadError> onError);

    final class Impl implements Downloader {
        private static final String TAG = "Downloader";
        private static DownloaderConfiguration defaultConfiguration;
        private static Impl defaultInstance;

        private final DownloaderConfiguration configuration;
        private final ExecutorService executor;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

        private Impl(DownloaderConfiguration configuration) {
            this.configuration = configuration;
            final AtomicInteger threadCount = new AtomicInteger();
            executor = new ThreadPoolExecutor(configuration.concurrentLimit, configuration.concurrentLimit,
                    30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
                        Thread thread = new Thread(runnable, "download-" + threadCount.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    });
            ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        }

        /**
         * The configuration of the default instance. A default instance built earlier is let go:
         * its running downloads finish, and the next getDefaultInstance() builds a new one.
         */
        public static synchronized void setDefaultInstanceConfiguration(DownloaderConfiguration configuration) {
            defaultConfiguration = configuration;
            if (defaultInstance != null) {
                defaultInstance.executor.shutdown();
                defaultInstance = null;
            }
        }

        /**
         * @throws IllegalStateException when no configuration has been set
         */
        public static synchronized Downloader getDefaultInstance() {
            if (defaultInstance == null) {
                if (defaultConfiguration == null) {
                    throw new IllegalStateException("setDefaultInstanceConfiguration was not called");
                }
                defaultInstance = new Impl(defaultConfiguration);
            }
            return defaultInstance;
        }

        @Override
        public Downloader addListener(DownloadListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public void enqueue(final DownloadRequest request, final Callback<DownloadRequest> onEnqueued, final Callback<DownloadError> onError) {
            final Download download = new Download(request);
            final Download queued = download.copy();
            mainHandler.post(() -> {
                for (DownloadListener listener : listeners) {
                    listener.onAdded(queued);
                    listener.onQueued(queued, false);
                }
                notifyManager(queued);
            });
            executor.execute(() -> run(download, request, onEnqueued, onError));
        }

        private void run(Download download, DownloadRequest request, Callback<DownloadRequest> onEnqueued, Callback<DownloadError> onError) {
            Response response = null;
            boolean accepted = false;
            File file = new File(request.getFile());
            try {
                try {
                    response = configuration.httpDownloader.execute(request.getUrl());
                } catch (IllegalArgumentException e) {
                    fail(download, DownloadError.INVALID_REQUEST, e, onError);
                    return;
                }
                if (!response.isSuccessful()) {
                    fail(download, DownloadError.HTTP_ERROR, new IOException("HTTP " + response.code() + " for " + request.getUrl()), onError);
                    return;
                }
                ResponseBody body = response.body();
                OutputStream out;
                try {
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    fail(download, DownloadError.FILE_ERROR, e, onError);
                    return;
                }

                long total = body.contentLength();
                final DownloadBlock block = new DownloadBlock(download.getId(), total);
                download.setTotal(total);
                download.setStatus(Status.DOWNLOADING);
                accepted = true;
                final Download started = download.copy();
                mainHandler.post(() -> {
                    onEnqueued.call(request);
                    for (DownloadListener listener : listeners) {
                        listener.onStarted(started, Collections.singletonList(block), 1);
                    }
                    notifyManager(started);
                });

                long startTime = System.currentTimeMillis();
                long lastPost = 0;
                int lastProgress = 0;
                long downloaded = 0;
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = body.byteStream(); OutputStream output = out) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        downloaded += read;
                        download.setDownloaded(downloaded);
                        block.downloadedBytes = downloaded;
                        long now = System.currentTimeMillis();
                        int progress = download.getProgress();
                        boolean changed = total > 0 ? progress != lastProgress && progress < 100 : now - lastPost >= 500;
                        if (changed) {
                            lastProgress = progress;
                            lastPost = now;
                            long elapsed = Math.max(1, now - startTime);
                            long bytesPerSecond = downloaded * 1000 / elapsed;
                            long eta = total > 0 && bytesPerSecond > 0 ? (total - downloaded) * 1000 / bytesPerSecond : -1;
                            postProgress(download.copy(), block, eta, bytesPerSecond);
                        }
                    }
                }
                download.setStatus(Status.COMPLETED);
                final Download completed = download.copy();
                mainHandler.post(() -> {
                    for (DownloadListener listener : listeners) {
                        listener.onCompleted(completed);
                    }
                    notifyManager(completed);
                });
            } catch (IOException e) {
                if (accepted) {
                    file.delete();
                }
                fail(download, DownloadError.CONNECTION_FAILED, e, accepted ? null : onError);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

        private void postProgress(final Download download, final DownloadBlock block, final long eta, final long bytesPerSecond) {
            mainHandler.post(() -> {
                for (DownloadListener listener : listeners) {
                    listener.onProgress(download, eta, bytesPerSecond);
                    listener.onDownloadBlockUpdated(download, block, 1);
                }
                notifyManager(download);
            });
        }

        private void fail(Download download, final DownloadError error, final Throwable throwable, final Callback<DownloadError> onError) {
            Log.w(TAG, "download " + download.getId() + " failed: " + error, throwable);
            download.setStatus(Status.FAILED);
            final Download failed = download.copy();
            mainHandler.post(() -> {
                if (onError != null) {
                    onError.call(error);
                }
                for (DownloadListener listener : listeners) {
                    listener.onError(failed, error, throwable);
                }
                notifyManager(failed);
            });
        }

        private void notifyManager(Download download) {
            if (configuration.notificationManager != null) {
                configuration.notificationManager.postDownloadUpdate(download);
            }
        }
    }
}
