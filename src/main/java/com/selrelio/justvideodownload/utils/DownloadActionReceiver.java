/*
 * Turns a notification action broadcast into a start command for DownloadServiceNew. "delete",
 * matched in any letter case, is passed on unchanged. Any other action becomes a toggle: a video
 * with status 4, the value the service's pauseDownload stores, is sent "resume", and any other
 * status is sent "pause". Broadcasts missing either extra are ignored.
 */
package com.selrelio.justvideodownload.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

public class DownloadActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && intent.hasExtra("videoData") && intent.hasExtra("action")) {

      VideoModel videoModel = (VideoModel) intent.getSerializableExtra("videoData");
      String action = intent.getStringExtra("action");
      AppUtils.logMessage("TEST", "onReceive::" + videoModel.getName());
      Intent serviceIntent = new Intent(context, DownloadServiceNew.class);
      // Example: action "pause" with status 4 is forwarded as "resume", and with status 1 as
      // "pause".
      if (!action.equalsIgnoreCase("delete"))
        if (videoModel.getVideoStatus() == 4)
          serviceIntent.putExtra("action", "resume");
        else
          serviceIntent.putExtra("action", "pause");
      else
        serviceIntent.putExtra("action", action);

      serviceIntent.putExtra("videoData", videoModel);
      // The same VideoModel is passed on, so the service updates the row with this object's
      // fields.
      context.startService(serviceIntent);

    }
  }

}
