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
import com.selrelio.justvideodownload.utils.AppOpenManager;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.videoDownload.DownloaderService;

import g.f.a.i_2;
import g.f.a.o;
import g.f.a.y;

import j.d0;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Application singleton that registers the OneSignal handlers and configures downloads, posting
 * its own notification when a download completes.
 */
public class AppController extends Application {

    public static AppOpenManager appOpenManager;

    public static AppController getInstance() {
        return instance;
    }

    private static AppController instance;
    private Intent downloadIntent;

    /**
     * Returns the single Intent built in onCreate, or null before onCreate has run.
     */
    public Intent getDownloadIntent() {
        return downloadIntent;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        LanguageManager languageManager = new LanguageManager(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance() works in the handlers and callbacks registered below; it
        // returns null before onCreate runs.
        instance = this;
        // Constructed only for its side effect; the instance is not kept.
        new LanguageManager(this);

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

        downloadIntent = new Intent(getApplicationContext(), DownloaderService.class);

        d0 client = new d0.a().a();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        i_2.a fetchConfigurationBuilder = new i_2.a(this);
        fetchConfigurationBuilder.b(30);
        fetchConfigurationBuilder.c(new g.f.c.a(client, g.f.b.e_2.a.PARALLEL));
        fetchConfigurationBuilder.d(new g.f.a.b(this) {
            @Override
            public g.f.a.h_2 b(String namespace) {
                return g.f.a.h_2.a_4.a().v(new o() {
                    @Override
                    public void a(g.f.a.c download, List<? extends g.f.b.c> downloadBlocks, int totalBlocks) {}

                    @Override
                    public void b(g.f.a.c download, long etaInMilliSeconds, long downloadedBytesPerSecond) {}

                    @Override
                    public void c(g.f.a.c download, g.f.a.g_2 error, Throwable throwable) {}

                    @Override
                    public void d(g.f.a.c download, g.f.b.c downloadBlock, int totalBlocks) {}

                    @Override
                    public void g(g.f.a.c download) {}

                    @Override
                    public void i(g.f.a.c download) {}

                    @Override
                    public void l(g.f.a.c download) {}

                    @Override
                    public void m(g.f.a.c download) {}

                    @Override
                    public void o(g.f.a.c download) {}

                    @Override
                    public void q(g.f.a.c download) {}

                    @Override
                    public void u(g.f.a.c download) {}

                    @Override
                    public void x(g.f.a.c download) {}

                    @Override
                    public void y(g.f.a.c download, boolean waitingOnNetwork) {}
                });
            }

            @Override
            public boolean c(g.f.a.c download) {
                // Only downloads whose status is y.COMPLETED get the custom notification; every
                // call still returns super's result.
                if (download.j() == y.COMPLETED) {
                    String encoded = download.L().toString();
                    String name;

                    try {
                        // Takes the text after the last "/" (the whole string if there is none)
                        // and decodes it; for example, ".../My%20Clip+1.mp4" becomes "My Clip
                        // 1.mp4", because the decoder also turns "+" into a space.
                        name = URLDecoder.decode(encoded.substring(encoded.lastIndexOf("/") + 1).replaceAll("%20", " "), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // An empty name makes the title fall back to the generic completed text
                        // below.
                        name = "";
                    }

                    File file = new File(download.m());
                    FileProvider.getUriForFile(instance,
                            AppController.this.getApplicationContext().getPackageName() + ".provider", file);
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileNameUtils.extractExtension(file.getAbsolutePath()).substring(1));

                    Intent launchIntent = new Intent(AppController.getInstance(), SplashActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("filePath", download.m());
                    // Every completion uses request code 0, so FLAG_UPDATE_CURRENT rewrites the
                    // filePath extra of one shared PendingIntent, and tapping an older
                    // notification opens the latest file path.
                    PendingIntent pendingIntent = PendingIntent.getActivity(instance, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String channelId = "96245";
                    new NotificationCompat.Builder(instance, channelId);
                    NotificationChannel notificationChannel = null;
                    // If android version >= oreo, need to add a notification channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // NotificationChannel exists only from API 26; below that,
                        // notificationChannel stays null and the builder's channel id has no
                        // effect.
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
                        notifyBuilder.setContentTitle(AppController.this.getString(R.string.download_completed));
                    } else {
                        // The name and the downloaded string are joined with nothing between them.
                        notifyBuilder.setContentTitle(name + AppController.this.getString(R.string.downloaded));
                    }
                    notifyBuilder.setContentText(AppController.this.getString(R.string.please_click_me_to_open));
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
                        // notificationChannel is non-null only under this same version check, so
                        // null never reaches createNotificationChannel.
                        notifyManager.createNotificationChannel(notificationChannel);
                    }
                    // Ids fall in 0..98, so two completions can draw the same id, and then the
                    // later notification replaces the earlier one.
                    int notificationId = new Random().nextInt(99);
                    notifyManager.notify(notificationId, notifyBuilder.build());
                }
                return super.c(download);
            }

            @Override
            public void u(NotificationCompat.Builder notificationBuilder, g.f.a.d_2 downloadNotification, Context context) {
                super.u(notificationBuilder, downloadNotification, context);
                // Checked after super.u has updated the builder; at 100 or more, the notification
                // is cancelled through the manager fetched in onCreate.
                if (downloadNotification.C() >= 100) {
                    notificationManager.cancel(downloadNotification.b());
                }
            }
        });

        i_2 fetchConfiguration = fetchConfigurationBuilder.a();
        g.f.a.h_2.a_4.b(fetchConfiguration);
    }

    private class NotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            result.getAction().a();
            result.getNotification().h();
            JSONObject object1 = result.getNotification().getAdditionalData();
            String openURL2 = result.getNotification().getLaunchURL();
            String customKey = null;

            if (object1 != null) {
                Log.i("OneSignalExample", "data::" + object1.toString());
                customKey = object1.optString("customkey", null);
                String openURL = object1.optString("openURL", null);
                if (customKey != null) {
                    Log.i("OneSignalExample", "customkey set with value: $customKey");
                }
                if (openURL != null) {
                    Log.i("OneSignalExample", "openURL to webview with URL value: $openURL");
                }
            }

            // A launch URL takes precedence over customkey. With neither, the splash screen opens
            // and gets any additional data as the "data" extra. The data's openURL value is only
            // logged.
            if (openURL2 != null) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL2));
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // Application context, not from an Activity.
                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent1);
            } else if (customKey != null) {
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(customKey));
                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent1);
            } else {
                Intent launchIntent = new Intent(getInstance(), SplashActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                if (object1 != null) {
                    launchIntent.putExtra("data", object1.toString());
                }
                Log.i("OneSignalExample", "openURL =$openURL");
                startActivity(launchIntent);
            }
        }
    }

    private class NotificationReceivedHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {
        @Override
        public void notificationWillShowInForeground(OSNotificationReceivedEvent event) {
            // Completing with the notification lets it display while the app is in the foreground;
            // completing with null would hide it.
            event.complete(event.getNotification());
        }
    }
}
