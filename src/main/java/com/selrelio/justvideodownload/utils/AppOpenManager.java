package com.selrelio.justvideodownload.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.activity.SplashActivity;

import java.util.Date;

/**
 * Loads app open ads and shows one when the app comes to the foreground.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks,
        LifecycleObserver {
    /**
     * Set true in onAdShowedFullScreenContent() and false in onAdDismissedFullScreenContent()
     * below, so onStart does not start a second ad while one is on screen.
     */
    private static boolean isShowingAd = false;
    public static boolean isLoadingAd = false;
    /**
     * Once false, startSplashIfNeeded returns early and a finished load no longer shows the ad at
     * once; it waits for the next onStart.
     */
    public static boolean canShowOnStart = true;
    private final AppController appController;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load; 0 until then, which makes
     * wasLoadedWithinHours false.
     */
    private long loadTime = 0L;

    public AppOpenManager(AppController appController) {
        this.appController = appController;
        // Keeps currentActivity pointed at the most recently started or resumed activity, which
        // the ad is shown over.
        this.appController.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Sets SplashActivity.adLoaded on every call, but moves past the splash at most once. The
     * first call clears canShowOnStart even when no next screen is launched, and later calls never
     * launch it.
     */
    private void startSplashIfNeeded() {
        SplashActivity.adLoaded = true;
        if (canShowOnStart) {
            canShowOnStart = false;
        } else return;
        if (currentActivity != null) {
            if (SplashActivity.activity != null)
                SplashActivity.launchNextScreen();
        }
    }

    /**
     * Creates the request used to load the ad.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadedWithinHours(long numHours) {
        // Example: loaded 5 hours ago gives 18,000,000 ms, not below 4 × 3,600,000 = 14,400,000,
        // so the ad counts as stale.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Loads an app open ad unless one is already loading or available.
     */
    public void loadAd() {
        // Prevents parallel loads. isLoadingAd is cleared when the load finishes, whether it
        // succeeds or fails, and by the show callbacks below.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }
        isLoadingAd = true;
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        AppOpenManager.this.appOpenAd = ad;
                        // Cleared so that a new load can replace this ad once it is stale.
                        AppOpenManager.this.isLoadingAd = false;
                        // Starts the four-hour freshness window checked by isAdAvailable.
                        loadTime = (new Date()).getTime();
                        // During startup a loaded ad is shown right away. Later loads are only
                        // kept for the next foreground.
                        if (canShowOnStart)
                            AppOpenManager.this.showAdIfAvailable();
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        AppOpenManager.this.isLoadingAd = false;
                        // A failed load still lets startup continue past the splash instead of
                        // waiting for an ad.
                        startSplashIfNeeded();
                    }
                };
        AdRequest request = createAdRequest();
        AppOpenAd.load(appController, AppController.getInstance().getApplicationContext().getResources().getString(R.string.adMob_app_open_id),
                request, 1, loadCallback);
    }

    /**
     * Utility method that checks if the ad exists and is not expired.
     */
    public boolean isAdAvailable() {
        // An ad counts only if it was loaded under four hours ago; an older one is never shown and
        // is replaced by a new load.
        return appOpenAd != null && wasLoadedWithinHours(4);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity clears the reference. It is set again only by the next start or
        // resume.
        currentActivity = null;
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Runs on every return to the foreground. With no fresh ad this starts a load instead of
        // showing one.
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    /**
     * Shows the ad if one isn't already showing, otherwise loads one.
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            // Clears the flag before loading the next ad and continuing startup,
                            // so a later onStart can show again.
                            isShowingAd = false;
                            loadAd();
                            startSplashIfNeeded();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // appOpenAd stays set here, so a later onStart tries the same ad again
                            // while it is under four hours old.
                            isLoadingAd = false;
                            startSplashIfNeeded();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                            isLoadingAd = false;
                        }
                    };
            appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // loadAd itself returns early if a load is running or a fresh ad is already held.
            loadAd();
        }
    }
}
