/*
 * Handles incoming OneSignal pushes by attaching an extender to a mutable copy and completing the
 * event with that copy. When the notification is built, the extender calls customizeNotification,
 * which goes through applyStyle. applyStyle sets the launcher large icon and the status-bar small
 * icon. For big-picture pushes it also sets the primary color and downloads the image into a
 * BigPictureStyle through downloadBitmap.
 */
package com.selrelio.justvideodownload.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.selrelio.justvideodownload.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {

  /**
   * Blocks the calling thread while fetching. A malformed URL or any IOException returns null, and
   * data BitmapFactory cannot decode also gives null.
   */
  private Bitmap downloadBitmap(String imageUrl) {
    try {
      URL url = new URL(imageUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream input = connection.getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      input.close();
      connection.disconnect();
      return bitmap;
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private NotificationCompat.Builder applyStyle(Context context, boolean hasBigPicture, OSNotification notification, NotificationCompat.Builder builder) {
    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round));
    builder.setSmallIcon(R.drawable.ic_stat_notification);
    if (hasBigPicture) {
      builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
      NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
      // If the download fails, a null bitmap is passed to the style.
      bigPictureStyle.bigPicture(downloadBitmap(notification.getBigPicture()));
      builder.setStyle(bigPictureStyle);
    }

    return builder;
  }

  @Override
  public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
    OSNotification notification = notificationReceivedEvent.getNotification();

    // Big-picture styling is used only when getBigPicture() is non-empty; applyStyle fetches the
    // same string as an image URL.
    boolean hasBigPicture = !notification.getBigPicture().isEmpty();
    OSMutableNotification mutableNotification = notification.mutableCopy();
    mutableNotification.setExtender(new NotificationBuilderCallback(this, context, hasBigPicture, notification));
    // Completing the event with the mutable copy has it displayed, and the extender runs while it
    // is built.
    notificationReceivedEvent.complete(mutableNotification);
    Log.d("OneSignalExample", "Notification displayed with id3: " + notification.getAndroidNotificationId());
  }

  /**
   * Returns the same builder it was given, after styling.
   */
  public NotificationCompat.Builder customizeNotification(Context context, boolean hasBigPicture, OSNotification notification, NotificationCompat.Builder builder) {
    applyStyle(context, hasBigPicture, notification, builder);
    return builder;
  }


}
