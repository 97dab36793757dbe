/*
 * A foreground service that runs DownloadTask downloads and carries out commands arriving as start
 * intents with "action" and "videoData" extras. onCreate posts an ongoing notification whose tap
 * sends the "stop" broadcast, registers stopReceiver, and opens the download DAO. onStartCommand
 * sends add, pause, resume and delete to methods that store the row's status, drive the task kept
 * in activeDownloads under its task id, and end the service once the DAO reports no unfinished
 * downloads. A finished task asks the media scanner to index its file and posts a notification
 * that opens SplashActivity with the file path.
 */
package com.selrelio.justvideodownload.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.activity.SplashActivity;
import com.selrelio.justvideodownload.db.MainDataBase;
import com.selrelio.justvideodownload.db.download.DownloadDao;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import app.download.task.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadServiceNew extends Service {

  //region Controlls
  private Context context;
  /**
   * Null until the end of onCreate. Each method skips its database steps while it is null.
   */
  private DownloadDao database;
  private NotificationManager notificationManager;
  /**
   * Keyed by task id. Only delete removes an entry; paused and finished tasks stay until onDestroy
   * clears the map.
   */
  private HashMap<Integer, DownloadTask> activeDownloads = new HashMap<>();
  //endregion Controlls

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service is used only through startService.
    return null;
  }

  /**
   * Handles the "stop" broadcast built in onCreate. It is registered with the service itself, not
   * a LocalBroadcastManager, because the notification's PendingIntent sends it as an app-wide
   * broadcast; it asks the sender for the app's own signature permission, so no other app can stop
   * the downloads. Unfinished rows are marked stopped before every task is paused and the service
   * ends. Nothing happens while database is null.
   */
  private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregistering first means later "stop" broadcasts reach nothing. The second unregister in
      // onDestroy then throws, and that exception is ignored.
      unregisterReceiver(stopReceiver);
      if (database != null) {
        // Unfinished rows are marked before the tasks are paused, and the service then stops
        // whatever remains in the map.
        database.markUnfinishedAsStopped();
        for (Map.Entry<Integer, DownloadTask> entry : activeDownloads.entrySet())
          if (entry.getValue() != null)
            entry.getValue().pauseDownload();

        stopForeground(true);
        stopSelf();
      }

    }
  };

  /**
   * Only the DAO decides whether the service stops; entries still in activeDownloads don't count.
   * This runs after each pause, delete, completion and error.
   */
  private void stopIfNoActiveDownloads() {
    if (database != null) {
      if (database.getUnfinishedDownloads().isEmpty()) {
        stopForeground(true);
        stopSelf();

      }
    }
  }

  private void deleteDownload(VideoModel videoModel) {
    if (database != null) {
      // Status 3 is stored before the task is cancelled and its row deleted.
      videoModel.setVideoStatus(3);
      database.update(videoModel);
    }

    // A task that was not started by this service instance has no entry, so only the file, row and
    // notification are handled.
    if (activeDownloads.containsKey(videoModel.getTaskId())) {
      activeDownloads.get(videoModel.getTaskId()).cancelDownload();
      activeDownloads.remove(videoModel.getTaskId());
    }
    if (database != null) {
      File file = new File(videoModel.getFilePath());
      if (file.exists())
        file.delete();
      database.deleteById(videoModel.getTaskId());
      // cancel(id) removes only the untagged notification with this id. The "completed"
      // notification posted under the same id stays.
      notificationManager.cancel(videoModel.getTaskId());
      // An implicit app-wide broadcast; anything registered for "updateList" can refresh its list.
      Intent intent = new Intent("updateList");
      context.sendBroadcast(intent);
    }

    stopIfNoActiveDownloads();

  }

  /**
   * Status 4 is the value DownloadActionReceiver checks, so the next toggle on this video is sent
   * as "resume".
   */
  private void pauseDownload(VideoModel videoModel) {
    if (database != null) {
      videoModel.setVideoStatus(4);
      database.update(videoModel);
    }

    // With no map entry, only the stored status changes.
    if (activeDownloads.containsKey(videoModel.getTaskId()))
      activeDownloads.get(videoModel.getTaskId()).pauseDownload();

    stopIfNoActiveDownloads();

  }

  /**
   * Status 1 is stored and a new DownloadTask is started. startDownload's put replaces any earlier
   * task kept under the same id.
   */
  private void resumeDownload(VideoModel videoModel) {
    if (database != null) {
      videoModel.setVideoStatus(1);
      database.update(videoModel);
    }
    startDownload(videoModel);
  }

  private void showCompletionNotification(VideoModel videoModel) {
    String filePath = videoModel.getFilePath();
    File path = new File(filePath);
    FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", path);
    // A media scanner broadcast with a file URI asks the system to index the finished file so it
    // appears in media apps.
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(path));
    sendBroadcast(intent);
    Intent launchIntent = new Intent(context, SplashActivity.class);
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    launchIntent.putExtra("filePath", filePath);
    // The task id as request code gives each completion notification its own PendingIntent, so
    // each opens the file it announces.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, videoModel.getTaskId(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // This channel is separate from the foreground channel "556235" created in onCreate.
    String channelId = "96245"; // The id of the channel.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

    // The channel stays null below Android O. The matching version check before
    // createNotificationChannel keeps that null from being used.
    NotificationChannel channel = null;
    String description;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = context.getString(R.string.app_name);
      int importance = NotificationManager.IMPORTANCE_HIGH;
      channel = new NotificationChannel(channelId, name, importance);
    }

    // This builder replaces the one made above and is the one that gets posted.
    builder = new NotificationCompat.Builder(context, channelId);
    builder.setSmallIcon(R.mipmap.ic_launcher);
    // The video name is followed directly by the string resource, with no separator added.
    builder.setContentTitle(videoModel.getName() + getString(R.string.downloaded));
    description = getString(R.string.please_click_me_to_open);
    builder.setContentText(description);
    builder.setAutoCancel(true);
    builder.setChannelId(channelId);
    builder.setContentIntent(pendingIntent);
    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      notificationManager.createNotificationChannel(channel);

    // Tagged "completed" under the task id, so one completion never replaces another's and the
    // task's own progress notification (untagged, same id) stays apart.
    notificationManager.notify("completed", videoModel.getTaskId(), builder.build());
  }

  /**
   * Each listener path that ends a download, complete or error, reruns the stop check, so the
   * service ends after its last unfinished row.
   */
  private void startDownload(VideoModel videoModel) {
    DownloadTask downloadTask = new DownloadTask(context, videoModel, new DownloadTask.DownloadListener() {
      @Override
      public void onStart(VideoModel videoModel) {
        AppUtils.logMessage("TEST", "onStart");
      }

      @Override
      public void onProgress(VideoModel videoModel, int progress) {
        AppUtils.logMessage("TEST", "onProgress" + progress);

      }

      @Override
      public void onComplete(VideoModel videoModel) {
        AppUtils.logMessage("TEST", "onComplete");
        showCompletionNotification(videoModel);
        stopIfNoActiveDownloads();
      }

      @Override
      public void onError(VideoModel videoModel, String errorMessage) {
        AppUtils.logMessage("TEST", "onError");
        stopIfNoActiveDownloads();
      }

    }, true);

    downloadTask.startDownload();
    // The task is stored after it starts. A second add with the same task id overwrites the
    // earlier reference.
    activeDownloads.put(videoModel.getTaskId(), downloadTask);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The service is its own Context for the DAO, notifications and tasks.
    this.context = this;
    this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // On Android O and later, channel "556235" must exist before the foreground notification below
    // is posted on it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("556235", "Download Notification", NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(channel);
      notificationManager.getNotificationChannel("556235");
    }

    String channelId = "556235";// The id of the channel.
    try {
      // Any registration error is swallowed, and the notification tap then has no effect.
      registerReceiver(stopReceiver, new IntentFilter("stop"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    } catch (Exception ex) {
    }

    Intent stopBroadcast = new Intent("stop");
    // Tapping the ongoing notification sends the "stop" action handled by stopReceiver.
    PendingIntent stopIntent = PendingIntent.getBroadcast(this, 6543132, stopBroadcast, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    builder.setContentTitle(getResources().getString(R.string.downloading_started));
    builder.setContentText(getResources().getString(R.string.click_to_stop_all_downloads));
    builder.setSmallIcon(R.mipmap.ic_launcher_round);
    builder.setOnlyAlertOnce(true);
    builder.setOngoing(true);
    builder.setContentIntent(stopIntent);
    // Posted under id 6543132 and marked ongoing, so it stays for as long as the service is in the
    // foreground.
    startForeground(6543132, builder.build());

    // onStartCommand always runs after onCreate, so database is set before any command is handled.
    database = MainDataBase.Companion.getDatabase(context).getDownloadDao();


  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the map drops the references but does not pause or cancel the tasks.
    activeDownloads.clear();
    try {
      unregisterReceiver(stopReceiver);
    } catch (Exception ignored) {
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Intents missing either extra are ignored. That includes the null intent a sticky restart
    // delivers.
    if (intent != null && intent.hasExtra("videoData") && intent.hasExtra("action")) {
      final VideoModel videoModel = (VideoModel) intent.getSerializableExtra("videoData");
      String action = intent.getStringExtra("action");

      Log.d("TEST", "Action::" + action);

      // Matching is case-sensitive, and an unknown action does nothing.
      if (action.equals("add")) {
        startDownload(videoModel);
      } else if (action.equals("pause")) {
        pauseDownload(videoModel);
      } else if (action.equals("resume")) {
        resumeDownload(videoModel);
      } else if (action.equals("delete")) {
        deleteDownload(videoModel);
      }

    }
    // START_STICKY has the system recreate the service after it is killed. onCreate then runs
    // again and reposts the foreground notification.
    return START_STICKY;
  }

}
