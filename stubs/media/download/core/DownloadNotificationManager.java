// Stand-in for the download library's notification manager (no registry serves the library). It is
// not the library: on every update of a download, on the main thread, postDownloadUpdate keeps the
// download's notification data and calls updateNotification, which fills a builder and shows the
// progress notification under the download's id. Subclasses override both hooks and call super.
package media.download.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public abstract class DownloadNotificationManager {
    private static final String CHANNEL_ID = "media_download";

    private final Context context;
    private final Map<Integer, DownloadNotification> notifications = new HashMap<>();

    public DownloadNotificationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The downloader that handles the downloads of the given namespace. This stand-in has no
     * notification actions, so it never asks for one.
     */
    public abstract Downloader getDownloader(String namespace);

    /**
     * Called on the main thread on every update of a download (queued, started, progress,
     * completed, failed). Returns true when the download's notification was updated.
     */
    public boolean postDownloadUpdate(Download download) {
        DownloadNotification notification = notifications.get(download.getId());
        if (notification == null) {
            notification = new DownloadNotification(download);
            notifications.put(download.getId(), notification);
        }
        notification.update(download);
        if (download.getStatus() == Status.COMPLETED || download.getStatus() == Status.FAILED) {
            notifications.remove(download.getId());
        }
        updateNotification(new NotificationCompat.Builder(context, CHANNEL_ID), notification, context);
        return true;
    }

    /**
     * Fills the builder from the notification data and shows it under the data's notification id.
     */
    public void updateNotification(NotificationCompat.Builder notificationBuilder, DownloadNotification downloadNotification, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        Status status = downloadNotification.getStatus();
        int progress = downloadNotification.getProgress();
        boolean running = status == Status.QUEUED || status == Status.DOWNLOADING;
        String text;
        if (status == Status.COMPLETED) {
            text = "Done";
        } else if (status == Status.FAILED) {
            text = "Failed";
        } else if (status == Status.QUEUED) {
            text = "Queued";
        } else {
            text = progress < 0 ? "Downloading" : progress + "%";
        }
        notificationBuilder.setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(downloadNotification.getTitle())
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(running)
                .setAutoCancel(!running);
        if (running) {
            notificationBuilder.setProgress(100, Math.max(progress, 0), progress < 0);
        }
        manager.notify(downloadNotification.getNotificationId(), notificationBuilder.build());
    }
}
