// Stand-in for OneSignal 4.x OSMutableNotification. Not the real library: a copy of a received
// notification whose extender styles the NotificationCompat.Builder it is posted with.
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class OSMutableNotification extends OSNotification {

    private NotificationCompat.Extender extender;

    OSMutableNotification(OSNotification notification) {
        super(notification);
    }

    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }

    NotificationCompat.Extender getExtender() {
        return extender;
    }
}
