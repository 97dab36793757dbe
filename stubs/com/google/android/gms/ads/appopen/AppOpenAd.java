// Stand-in for Google Mobile Ads (play-services-ads 19.4-19.8) AppOpenAd. Not the real library:
// no app-open ad is ever available, so load() reports onAppOpenAdFailedToLoad to its callback on
// the main looper and no AppOpenAd instance is ever handed out.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.NoAd;

public abstract class AppOpenAd {

    AppOpenAd() {
    }

    /**
     * The context, ad unit id, request and orientation are all ignored here, and no request is
     * made.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback loadCallback) {
        NoAd.post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAppOpenAdFailedToLoad(NoAd.error());
            }
        });
    }

    public abstract void show(Activity activity, FullScreenContentCallback callback);

    public abstract static class AppOpenAdLoadCallback {

        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
