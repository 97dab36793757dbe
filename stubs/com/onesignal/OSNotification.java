// Stand-in for OneSignal 4.x OSNotification. Not the real library: one received push
// notification, built by OneSignal.deliverNotification from a payload.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final String notificationId;
    private final int androidNotificationId;
    private final String title;
    private final String body;
    private final String launchURL;
    private final String bigPicture;
    private final JSONObject additionalData;

    OSNotification(String notificationId, int androidNotificationId, String title, String body,
                   String launchURL, String bigPicture, JSONObject additionalData) {
        this.notificationId = notificationId;
        this.androidNotificationId = androidNotificationId;
        this.title = title;
        this.body = body;
        this.launchURL = launchURL;
        this.bigPicture = bigPicture;
        this.additionalData = additionalData;
    }

    OSNotification(OSNotification other) {
        this(other.notificationId, other.androidNotificationId, other.title, other.body,
                other.launchURL, other.bigPicture, other.additionalData);
    }

    /** The push service's id of this notification. */
    public String getNotificationId() {
        return notificationId;
    }

    /** The id it is (or will be) posted under in the NotificationManager. */
    public int getAndroidNotificationId() {
        return androidNotificationId;
    }

    /** Null when the payload has no title. */
    public String getTitle() {
        return title;
    }

    /** Null when the payload has no body. */
    public String getBody() {
        return body;
    }

    /** Null when the payload has no launch URL. */
    public String getLaunchURL() {
        return launchURL;
    }

    /** The big picture's URL; empty when the payload has none. */
    public String getBigPicture() {
        return bigPicture;
    }

    /** Null when the payload has no additional data. */
    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(this);
    }
}
