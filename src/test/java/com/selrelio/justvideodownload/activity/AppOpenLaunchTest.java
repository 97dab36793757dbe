package com.selrelio.justvideodownload.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.selrelio.justvideodownload.AppController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launch waits for the app-open ad (AppOpenManager): when it fails to load, the splash moves on. */
@RunWith(RobolectricTestRunner.class)
public class AppOpenLaunchTest {

    /**
     * The process-wide lifecycle as a new process has it. Robolectric keeps the library's ProcessLifecycleOwner
     * singleton between tests, still observed by the AppOpenManagers of earlier tests' applications and counting
     * their activities: drop those, reset the counts, then create its provider as Android does at process start.
     */
    @SuppressWarnings("unchecked")
    private static void newProcessLifecycle() throws Exception {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        List<LifecycleObserver> observers = new ArrayList<>();
        for (Map.Entry<LifecycleObserver, ?> e : (Iterable<Map.Entry<LifecycleObserver, ?>>) field(LifecycleRegistry.class, "mObserverMap").get(registry)) {
            observers.add(e.getKey());
        }
        for (LifecycleObserver o : observers) {
            if (o != AppController.appOpenManager) registry.removeObserver(o);
        }
        field(ProcessLifecycleOwner.class, "mStartedCounter").setInt(owner, 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").setInt(owner, 0);
        field(ProcessLifecycleOwner.class, "mPauseSent").setBoolean(owner, true);
        field(ProcessLifecycleOwner.class, "mStopSent").setBoolean(owner, true);
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) registry.setCurrentState(Lifecycle.State.CREATED);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void launchMovesPastSplashWhenAppOpenAdFailsToLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcessLifecycle();
        // Offline, so the catalogue refresh (a fixed https host) is not tried; intro already done.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.getSharedPreferences("Intro", Context.MODE_PRIVATE).edit().putBoolean("isdone", true).commit();

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SplashActivity.adLoaded);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The user leaves: the process goes to the background again.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        splash.stop().destroy();
    }
}
