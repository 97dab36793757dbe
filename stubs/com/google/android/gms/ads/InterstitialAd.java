// Stand-in for Google Mobile Ads (play-services-ads 19.x) InterstitialAd. Not the real library:
// no ad is ever available, so a load reports onAdFailedToLoad (on the main looper) to the
// listener set when it is delivered, isLoaded() stays false and show() displays nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request and the ad unit id are never read here, although the library needs the ad unit
     * id set before it loads.
     */
    public void loadAd(AdRequest request) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(NoAd.error());
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Nothing is loaded, so there is nothing to show.
    }
}
