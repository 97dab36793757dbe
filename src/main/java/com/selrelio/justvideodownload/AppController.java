/*
 * Sets up the whole app when the process starts. onCreate applies the language and builds the
 * app-open manager, then registers OneSignal's open and foreground handlers and prepares an Intent
 * for DownloaderService. It then installs a download configuration on the default Downloader: when
 * a download completes, a tap-to-open notification is posted, and the progress notification is
 * cancelled once it reaches 100. The static instance assigned in onCreate backs getInstance,
 * getAppContext and the notification code, and startServices reuses the Intent built there, so
 * none of these work before onCreate has run.
 */
package com.selrelio.justvideodownload;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.selrelio.justvideodownload.activity.SplashActivity;
import com.selrelio.justvideodownload.db.MainDataBase;
import com.selrelio.justvideodownload.utils.AppOpenManager;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.videoDownload.DownloaderService;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import media.download.core.Download;
import media.download.core.DownloadBlock;
import media.download.core.DownloadError;
import media.download.core.DownloadListener;
import media.download.core.DownloadNotification;
import media.download.core.DownloadNotificationManager;
import media.download.core.Downloader;
import media.download.core.DownloaderConfiguration;
import media.download.core.HttpDownloader;
import media.download.core.Status;
import media.download.okhttp.OkHttpDownloader;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

public class AppController extends Application {

    /**
     * Created in onCreate, so it stays null until the Application has been created.
     */
    public static AppOpenManager appOpenManager;

    public static AppController getInstance() {
        return instance;
    }

    /**
     * Assigned as the first step of onCreate; before that, getInstance returns null.
     */
    private static AppController instance;
    /**
     * A single Intent aimed at DownloaderService, built in onCreate and reused by every
     * startServices call, so each putExtra there overwrites the previous "videoData".
     */
    private Intent downloadIntent;

    /**
     * Returns null if onCreate has not run yet.
     */
    public Intent getDownloadIntent() {
        return downloadIntent;
    }

    /**
     * The application context; getInstance() must be set, that is onCreate must have run.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Puts the first unfinished download of the database into the download intent as "videoData"
     * and starts DownloaderService with it. Without unfinished downloads nothing is started.
     */
    public void startServices() {
        // The query runs on the calling thread; the list comes straight from the DAO and is never
        // stored here.
        List<VideoModel> unfinishedDownloads = MainDataBase.Companion.getDatabase(this).getDownloadDao().getUnfinishedDownloads();
        if (!unfinishedDownloads.isEmpty()) {
            // Only the first unfinished entry is sent; the rest are not started by this call.
            downloadIntent.putExtra("videoData", unfinishedDownloads.get(0));
            // If DownloaderService is already running, Android delivers this Intent to the running
            // service again rather than creating a second one.
            startService(downloadIntent);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The language set-up from onCreate is repeated on each configuration change, before the
        // superclass is told of the new configuration.
        new LanguageManager(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the notification code and the OneSignal handlers call getInstance
        // or use instance directly.
        instance = this;
        new LanguageManager(this);

        // The static flag is set before the manager is constructed, so the new instance starts
        // with it already true.
        AppOpenManager.canShowOnStart = true;
        appOpenManager = new AppOpenManager(this);

        // Verbose OneSignal logging.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);

        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        // Method for handling notifications opened
        OneSignal.setNotificationOpenedHandler(new NotificationOpenedHandler());

        // Method for handling notifications received while app in foreground
        OneSignal.setNotificationWillShowInForegroundHandler(new NotificationReceivedHandler());

        // Built here, which is why startServices has to be called after onCreate.
        downloadIntent = new Intent(getApplicationContext(), DownloaderService.class);

        // One OkHttpClient with default settings carries every HTTP transfer of the downloader.
        OkHttpClient client = new OkHttpClient.Builder().build();
        // Captured by the anonymous notification manager below and used in updateNotification to
        // cancel finished progress notifications.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        DownloaderConfiguration.Builder fetchConfigurationBuilder = new DownloaderConfiguration.Builder(this);
        // Up to 30 downloads may run at the same time.
        fetchConfigurationBuilder.setDownloadConcurrentLimit(30);
        fetchConfigurationBuilder.setHttpDownloader(new OkHttpDownloader(client, HttpDownloader.Mode.PARALLEL));
        fetchConfigurationBuilder.setNotificationManager(new DownloadNotificationManager(this) {
            @Override
            public Downloader getDownloader(String namespace) {
                // The listener's callbacks are all empty, so no download event is handled by this
                // code; the default instance is returned with it attached.
                return Downloader.Impl.getDefaultInstance().addListener(new DownloadListener() {
                    @Override
                    public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {}

                    @Override
                    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {}

                    @Override
                    public void onError(Download download, DownloadError error, Throwable throwable) {}

                    @Override
                    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {}

                    @Override
                    public void onAdded(Download download) {}

                    @Override
                    public void onCancelled(Download download) {}

                    @Override
                    public void onCompleted(Download download) {}

                    @Override
                    public void onDeleted(Download download) {}

                    @Override
                    public void onPaused(Download download) {}

                    @Override
                    public void onRemoved(Download download) {}

                    @Override
                    public void onResumed(Download download) {}

                    @Override
                    public void onWaitingNetwork(Download download) {}

                    @Override
                    public void onQueued(Download download, boolean waitingOnNetwork) {}
                });
            }

            @Override
            public boolean postDownloadUpdate(Download download) {
                // Only downloads whose status is Status.COMPLETED get the custom notification;
                // every call still returns super's result.
                if (download.getStatus() == Status.COMPLETED) {
                    // The file's URI as a string, whose last path segment is turned into the
                    // display name below.
                    String encoded = download.getFileUri().toString();
                    String name;

                    try {
                        // Example: ".../My%20Video.mp4" gives the segment "My%20Video.mp4".
                        // Replacing "%20" yields "My Video.mp4", and decoding leaves it unchanged.
                        // A "+" in the segment would also become a space, as URLDecoder does.
                        name = URLDecoder.decode(encoded.substring(encoded.lastIndexOf("/") + 1).replaceAll("%20", " "), "utf-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // IllegalArgumentException: a "%" not followed by two hex digits.
                        e.printStackTrace();
                        // An empty name makes the notification fall back to the generic "download
                        // completed" title below.
                        name = "";
                    }

                    File file = new File(download.getFile());
                    FileProvider.getUriForFile(instance,
                            AppController.this.getApplicationContext().getPackageName() + ".provider", file);
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppUtils.getFileExtension(file.getAbsolutePath()).replaceFirst("^\\.", ""));

                    // SplashActivity gets the finished file's path as "filePath". CLEAR_TOP and
                    // NEW_TASK let it start from the Application context.
                    Intent launchIntent = new Intent(AppController.getInstance(), SplashActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("filePath", download.getFile());
                    // The download's id as request code gives each completion notification its own
                    // PendingIntent, so each opens the file it announces.
                    PendingIntent pendingIntent = PendingIntent.getActivity(instance, download.getId(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Every completion notification shares this one fixed channel id.
                    String channelId = "96245";
                    new NotificationCompat.Builder(instance, channelId);
                    // Stays null below Oreo, where it is never used, because creating the channel
                    // is guarded by the same version check.
                    NotificationChannel notificationChannel = null;
                    // If android version >= oreo, need to add a notification channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel is named after the app and posts with high importance, so
                        // completions can pop up as heads-up notifications.
                        String channelName = instance.getString(R.string.app_name);

                        notificationChannel = new NotificationChannel(
                                channelId,
                                channelName,
                                NotificationManager.IMPORTANCE_HIGH);
                    }

                    /** Create and show notification for this notification request.  */
                    NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(instance, channelId);

                    // Set notification small icon.
                    notifyBuilder.setSmallIcon(R.mipmap.ic_launcher);

                    // Configure the notification's title, text, and other attributes.
                    if (name.isEmpty()) {
                        // The resource string appears alone when no file name could be decoded.
                        notifyBuilder.setContentTitle(AppController.this.getString(R.string.download_completed));
                    } else {
                        // Plain concatenation with no separator, e.g. "My Video.mp4" followed
                        // directly by the text of R.string.downloaded.
                        notifyBuilder.setContentTitle(name + AppController.this.getString(R.string.downloaded));
                    }
                    notifyBuilder.setContentText(AppController.this.getString(R.string.please_click_me_to_open));
                    // The notification disappears once the user taps it and its PendingIntent
                    // opens SplashActivity.
                    notifyBuilder.setAutoCancel(true);
                    notifyBuilder.setChannelId(channelId);
                    notifyBuilder.setContentIntent(pendingIntent);
                    notifyBuilder.setLargeIcon(
                            BitmapFactory.decodeResource(
                                    instance.getResources(),
                                    R.mipmap.ic_launcher
                            )
                    );

                    // Get a NotificationManager and display the Notification.
                    NotificationManager notifyManager =
                            (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Before posting the notification on Android Oreo and above versions, we will need to add our
                    // channel to notification manager.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Called on every completion. Android creates the channel only the first
                        // time; later calls with the same id only update its name and description.
                        notifyManager.createNotificationChannel(notificationChannel);
                    }
                    // Tagged with the file under the download's id, so one completion never
                    // replaces another's, and cancelling the library's progress notification
                    // (untagged, same id) below leaves it.
                    int notificationId = download.getId();
                    notifyManager.notify(download.getFile(), notificationId, notifyBuilder.build());
                }
                return super.postDownloadUpdate(download);
            }

            @Override
            public void updateNotification(NotificationCompat.Builder notificationBuilder, DownloadNotification downloadNotification, Context context) {
                super.updateNotification(notificationBuilder, downloadNotification, context);
                // Checked after super.updateNotification has shown the builder; at 100 or more, the
                // notification is cancelled through the manager fetched in onCreate.
                if (downloadNotification.getProgress() >= 100) {
                    notificationManager.cancel(downloadNotification.getNotificationId());
                }
            }
        });

        // Built only after every setting above has been applied to the builder.
        DownloaderConfiguration fetchConfiguration = fetchConfigurationBuilder.build();
        // From here on, the default Downloader instance uses this configuration, including the
        // custom notification manager.
        Downloader.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
    }

    /**
     * Inner (non-static) class, so startActivity and getInstance resolve to this Application.
     */
    private class NotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            result.getAction().getActionId();
            // Both values may be null. Which one is present decides the target activity below.
            JSONObject additionalData = result.getNotification().getAdditionalData();
            String launchUrl = result.getNotification().getLaunchURL();
            String customKey = null;

            if (additionalData != null) {
                Log.i("OneSignalExample", "data::" + additionalData.toString());
                // Falls back to null when the key is absent, so customKey stays null unless the
                // payload carries "customkey".
                customKey = additionalData.optString("customkey", null);
                String openURL = additionalData.optString("openURL", null);
                if (customKey != null) {
                    Log.i("OneSignalExample", "customkey set with value: $customKey");
                }
                if (openURL != null) {
                    Log.i("OneSignalExample", "openURL to webview with URL value: $openURL");
                }
            }

            if (launchUrl != null) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
                // NEW_TASK is required because the activity is started from the Application
                // context, not from an Activity.
                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent1);
            } else if (customKey != null) {
                // Whatever string customkey holds is parsed as a URI, and Android picks an app
                // that can view it.
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(customKey));
                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent1);
            } else {
                // Used when neither a launch URL nor customkey is present.
                Intent launchIntent = new Intent(getInstance(), SplashActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                if (additionalData != null) {
                    // The whole additional data travels to SplashActivity as one JSON string under
                    // "data".
                    launchIntent.putExtra("data", additionalData.toString());
                }
                Log.i("OneSignalExample", "openURL =$openURL");
                startActivity(launchIntent);
            }
        }
    }

    /**
     * Inner class registered in onCreate, and called by OneSignal for notifications that arrive
     * while the app is in the foreground.
     */
    private class NotificationReceivedHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {
        @Override
        public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
            // Completing with the received notification itself makes OneSignal display it
            // unchanged; completing with null would suppress it.
            event.complete(event.getNotification());
        }
    }
}
