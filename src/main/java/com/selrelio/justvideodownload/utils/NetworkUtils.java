/*
 * Connectivity check on the app-wide context from AppController, so callers need no context of
 * their own to ask whether a request can be made.
 */
package com.selrelio.justvideodownload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrelio.justvideodownload.AppController;

public class NetworkUtils {

  /**
   * Same check as ApiRequestTask makes before a request, on the application context: true when
   * there is an active network that is connected or connecting.
   */
  public static boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo gives null when no network is active, for instance in airplane mode;
    // the null test turns that into false instead of an exception.
    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }
}
