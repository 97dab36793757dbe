// Stand-in for OneSignal 4.x (com.onesignal.OneSignal). Not the real library: nothing is sent to
// or received from a server. It keeps the app id, the handlers and the tags the app sets, gives
// the device a user id but no push token, and plays the push service's part through two entry
// points: deliverNotification (a payload arrives) and openNotification (the user opens it).
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OneSignal {

    /** Manifest application meta-data naming the app's OSRemoteNotificationReceivedHandler. */
    static final String EXTENSION_META_DATA = "com.onesignal.NotificationServiceExtension";
    private static final String PREFS = "OneSignal";
    private static final String TAG_PREFS = "OneSignal.tags";
    private static final String CHANNEL_ID = "onesignal_default";
    private static final String TAG = "OneSignal";

    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    private static volatile Context appContext;
    private static volatile String appId;
    private static volatile String userId;
    private static volatile LOG_LEVEL logLevel = LOG_LEVEL.NONE;
    private static volatile OSNotificationOpenedHandler openedHandler;
    private static volatile OSNotificationWillShowInForegroundHandler foregroundHandler;
    private static final Map<String, String> pendingTags = new LinkedHashMap<>();
    private static final Map<Integer, OSNotification> delivered = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    /**
     * Only logCatLevel is used: visualLevel is ignored, whereas the library shows on-screen alerts
     * for messages at that level, and this enum keeps just NONE and VERBOSE of the library's
     * levels.
     */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        logLevel = logCatLevel;
    }

    /** Keeps the application context and the device's user id (made once, then kept). */
    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        synchronized (pendingTags) {
            for (Map.Entry<String, String> tag : pendingTags.entrySet()) {
                storeTag(tag.getKey(), tag.getValue());
            }
            pendingTags.clear();
        }
        log("initWithContext, user id " + userId);
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        if (appContext != null) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("app_id", appId).apply();
        }
        log("setAppId " + appId);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    /** Stores the tag (SharedPreferences "OneSignal.tags"); kept in memory until initWithContext. */
    public static void sendTag(String key, String value) {
        if (appContext != null) {
            storeTag(key, value);
        } else {
            synchronized (pendingTags) {
                pendingTags.put(key, value);
            }
        }
        log("sendTag " + key + "=" + value);
    }

    /** Null before initWithContext; afterwards the user id and no push token. */
    public static OSDeviceState getDeviceState() {
        if (appContext == null) {
            return null;
        }
        return new OSDeviceState(userId);
    }

    /**
     * The push service's part when a payload arrives. Payload keys: "title", "body" (or "alert"),
     * "launchURL", "bigPicture", "additionalData" (a JSON object), optionally "notificationId".
     * Runs the NotificationServiceExtension named in the manifest's meta-data, then the foreground
     * handler, then posts the Android notification (styled by the extender set on the
     * OSMutableNotification it was completed with). Everything runs on the calling thread, which,
     * as for the real service, should not be the main thread when the extension uses the network.
     * Returns the notification posted, or null when a handler completed with null.
     */
    public static OSNotification deliverNotification(Context context, JSONObject payload) {
        Context app = context.getApplicationContext();
        String body = text(payload, "body");
        if (body == null) {
            body = text(payload, "alert");
        }
        String bigPicture = text(payload, "bigPicture");
        String notificationId = text(payload, "notificationId");
        OSNotification notification = new OSNotification(
                notificationId != null ? notificationId : UUID.randomUUID().toString(),
                nextAndroidNotificationId(),
                text(payload, "title"),
                body,
                text(payload, "launchURL"),
                bigPicture != null ? bigPicture : "",
                payload.optJSONObject("additionalData"));

        OSRemoteNotificationReceivedHandler extension = loadExtension(app);
        if (extension != null) {
            OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
            extension.remoteNotificationReceived(app, event);
            notification = event.outcome();
            if (notification == null) {
                log("not shown: the extension completed with null");
                return null;
            }
        }
        // The library calls this handler only while the app is in the foreground; this stub calls
        // it for every delivery, whatever the app's state.
        OSNotificationWillShowInForegroundHandler handler = foregroundHandler;
        if (handler != null) {
            OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
            handler.notificationWillShowInForeground(event);
            notification = event.outcome();
            if (notification == null) {
                log("not shown: the foreground handler completed with null");
                return null;
            }
        }
        post(app, notification);
        return notification;
    }

    /**
     * The user opens a posted notification: it is removed from the status bar and the opened
     * handler gets it. Returns false when no such notification is waiting to be opened.
     */
    public static boolean openNotification(Context context, int androidNotificationId) {
        OSNotification notification = delivered.remove(androidNotificationId);
        if (notification == null) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(androidNotificationId);
        // By default the library also opens the app's launcher activity when a notification is
        // tapped; this stub only cancels the notification and calls the handler.
        OSNotificationOpenedHandler handler = openedHandler;
        if (handler != null) {
            handler.notificationOpened(new OSNotificationOpenedResult(notification, new OSNotificationAction()));
        }
        return true;
    }

    private static void post(Context app, OSNotification notification) {
        int id = notification.getAndroidNotificationId();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        ApplicationInfo info = app.getApplicationInfo();
        Intent open = new Intent(app, NotificationOpenedReceiver.class)
                .putExtra(NotificationOpenedReceiver.EXTRA_ANDROID_NOTIFICATION_ID, id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(info.icon != 0 ? info.icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(notification.getTitle() != null
                        ? notification.getTitle() : app.getPackageManager().getApplicationLabel(info))
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(app, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (notification instanceof OSMutableNotification
                && ((OSMutableNotification) notification).getExtender() != null) {
            builder.extend(((OSMutableNotification) notification).getExtender());
        }
        delivered.put(id, notification);
        manager.notify(id, builder.build());
        log("posted notification " + id);
    }

    private static OSRemoteNotificationReceivedHandler loadExtension(Context app) {
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData != null ? info.metaData.getString(EXTENSION_META_DATA) : null;
            if (className == null) {
                return null;
            }
            Object extension = Class.forName(className).getDeclaredConstructor().newInstance();
            if (extension instanceof OSRemoteNotificationReceivedHandler) {
                return (OSRemoteNotificationReceivedHandler) extension;
            }
            Log.w(TAG, className + " is not an OSRemoteNotificationReceivedHandler");
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            Log.w(TAG, "cannot load the notification service extension", e);
        }
        return null;
    }

    private static void storeTag(String key, String value) {
        appContext.getSharedPreferences(TAG_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    private static int nextAndroidNotificationId() {
        synchronized (random) {
            return random.nextInt(Integer.MAX_VALUE - 1) + 1;
        }
    }

    private static String text(JSONObject payload, String key) {
        return payload.isNull(key) ? null : payload.optString(key);
    }

    private static void log(String message) {
        if (logLevel != LOG_LEVEL.NONE) {
            Log.v(TAG, message);
        }
    }
}
