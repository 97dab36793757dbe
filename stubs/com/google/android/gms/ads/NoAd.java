// Part of the Google Mobile Ads stand-in (not the real library): delivers the stand-in's
// callbacks on the main looper, after the calling code has returned.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoAd {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoAd() {
    }

    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    public static LoadAdError error() {
        return LoadAdError.noFill();
    }
}
