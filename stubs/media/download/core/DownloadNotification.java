// Stand-in for the download library's per-download notification data (no registry serves the
// library). It is not the library: what the notification manager shows for one download.
package media.download.core;

import java.io.File;

public final class DownloadNotification {
    private final int notificationId;
    private final String title;
    private Status status = Status.QUEUED;
    private int progress;

    DownloadNotification(Download download) {
        notificationId = download.getId();
        title = new File(download.getFile()).getName();
    }

    void update(Download download) {
        status = download.getStatus();
        progress = download.getProgress();
    }

    /** The id the progress notification is shown under: the download's id. */
    public int getNotificationId() {
        return notificationId;
    }

    /** 0-100 (100 once completed), -1 while the length is unknown. */
    public int getProgress() {
        return progress;
    }

    String getTitle() {
        return title;
    }

    Status getStatus() {
        return status;
    }
}
