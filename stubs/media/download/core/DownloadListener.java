// Stand-in for the download library's listener (no registry serves the library). It is not the
// library: every callback runs on the main thread. This stand-in has no pause, resume, cancel,
// remove or delete, and it never waits for a network, so onPaused, onResumed, onCancelled,
// onRemoved, onDeleted and onWaitingNetwork are never called; they are here because the app
// implements them.
package media.download.core;

import java.util.List;

public interface DownloadListener {
    /** Enqueued: the download exists, status QUEUED. */
    void onAdded(Download download);

    /** Waiting for a free worker; waitingOnNetwork is always false here. */
    void onQueued(Download download, boolean waitingOnNetwork);

    /** The server answered; the body is being written, as the given blocks. */
    void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);

    /** Progress; eta is -1 when unknown. */
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);

    void onCompleted(Download download);

    void onError(Download download, DownloadError error, Throwable throwable);

    void onPaused(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);

    void onRemoved(Download download);

    void onDeleted(Download download);

    void onWaitingNetwork(Download download);
}
