/*
 * An extender that passes OneSignal's notification builder to
 * NotificationServiceExtension.customizeNotification. It carries the context, the big-picture flag
 * and the notification captured when the push arrived.
 */
package com.selrelio.justvideodownload.utils;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.onesignal.OSNotification;

public final class NotificationBuilderCallback implements NotificationCompat.Extender {
  public final NotificationServiceExtension extension;
  public final Context context;
  public final boolean hasBigPicture;
  public final OSNotification notification;

  public NotificationBuilderCallback(NotificationServiceExtension extension, Context context, boolean hasBigPicture, OSNotification notification) {
    this.extension = extension;
    this.context = context;
    this.hasBigPicture = hasBigPicture;
    this.notification = notification;
  }

  @Override
  public final NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
    // The builder is changed in place, and the same instance is handed back to the builder chain.
    this.extension.customizeNotification(this.context, this.hasBigPicture, this.notification, builder);
    return builder;
  }
}
