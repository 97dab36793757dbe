// Part of the OneSignal stand-in (not the real library): the content intent of every posted
// notification points here, so tapping it opens it through OneSignal.openNotification.
// Declare it in the manifest: <receiver android:name="com.onesignal.NotificationOpenedReceiver"
// android:exported="false" />
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationOpenedReceiver extends BroadcastReceiver {

    static final String EXTRA_ANDROID_NOTIFICATION_ID = "com.onesignal.androidNotificationId";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_ANDROID_NOTIFICATION_ID)) {
            OneSignal.openNotification(context, intent.getIntExtra(EXTRA_ANDROID_NOTIFICATION_ID, 0));
        }
    }
}
