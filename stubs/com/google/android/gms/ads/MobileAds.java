// Stand-in for Google Mobile Ads (play-services-ads 19.x) MobileAds. Not the real library:
// initialisation has nothing to set up and reports completion on the main looper.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * The context is unused, and the listener gets a status with no adapter entries, unlike the
     * library's status, which maps each adapter to its state.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            }
        });
    }
}
