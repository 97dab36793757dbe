/*
 * Posts, replaces and removes a single notification for one download. start shows it as ongoing,
 * finish swaps in a dismissible completed one, and stop cancels it unless finish ran first. The
 * VideoModel's task id is the notification id in all three, which is why each call affects the
 * same notification.
 */
package com.selrelio.justvideodownload.utils.videoDownload;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.R;

/**
 * The notification of one video while DownloaderService downloads it. It is posted on the
 * service's channel "556235" (created by the service) under the video's task id.
 */
public final class DownloadTask {

    private static final String CHANNEL_ID = "556235";

    private final VideoModel videoModel;
    /**
     * Set by finish and read by stop. It is volatile so that a stop on one thread sees a finish
     * done on another.
     */
    private volatile boolean finished;

    public DownloadTask(VideoModel videoModel) {
        this.videoModel = videoModel;
    }

    /**
     * Shows the ongoing notification with the video's name.
     */
    public void start() {
        post(R.string.download_is_running, true);
    }

    /**
     * Removes the ongoing notification. A finished task keeps its completed notification.
     */
    public void stop() {
        // Without this check, a stop after finish would also cancel the completed notification,
        // since it has the same id.
        if (finished) {
            return;
        }
        getNotificationManager(AppController.getInstance()).cancel(videoModel.getTaskId());
    }

    /**
     * Replaces the ongoing notification with a completed one.
     */
    public void finish() {
        finished = true;
        post(R.string.download_completed, false);
    }

    private void post(int textRes, boolean ongoing) {
        Context context = AppController.getInstance();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(videoModel.getName());
        builder.setContentText(context.getString(textRes));
        builder.setOngoing(ongoing);
        // An ongoing notification cannot be swiped away; the completed one is removed when the
        // user taps it.
        builder.setAutoCancel(!ongoing);
        // Every post uses the same id, so the completed notification replaces the ongoing one
        // instead of adding a second.
        getNotificationManager(context).notify(videoModel.getTaskId(), builder.build());
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
