/*
 * Shared helpers for the Robolectric tests. waitFor drains the main looper over and over until a
 * condition holds, so results that worker threads post there become visible to the test.
 * localServer gives each test its own MockWebServer on the loopback address. newProcessLifecycle
 * uses the reflective field helper to put the shared ProcessLifecycleOwner back into a
 * fresh-process state, so observers and counters left by earlier tests cannot leak into the next
 * one.
 */
package com.selrelio.justvideodownload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;

/** Helpers shared by the tests. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds (worker threads post their results there); fails after 60 s (a loaded machine can be slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // idle() runs every task posted to the main looper so far, so the condition sees what
            // the download threads have handed back.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each drain and before the deadline test, so one more
            // check always happens once the 60 s have passed.
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 60 s");
            // The short sleep gives worker threads time to progress without a busy spin.
            Thread.sleep(10);
        }
    }

    /** A started MockWebServer on 127.0.0.1 (the only address tests may reach). */
    public static MockWebServer localServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // Port 0 lets the system pick a free port; tests read it back through getPort().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /**
     * The process-wide lifecycle as a new process has it. Robolectric keeps the library's ProcessLifecycleOwner
     * singleton between tests, still observed by the AppOpenManagers of earlier tests' applications and counting
     * their activities: drop those, reset the counts, then create its provider as Android does at process start
     * (it reports ON_START, when the app-open ad is asked for, once the first screen starts).
     */
    @SuppressWarnings("unchecked")
    public static void newProcessLifecycle() throws Exception {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        List<LifecycleObserver> stale = new ArrayList<>();
        // Walks the registry's private observer map and keeps only the current
        // AppController.appOpenManager; the others are collected first and removed after the loop,
        // so the map is not changed while it is walked.
        for (Map.Entry<LifecycleObserver, ?> e : (Iterable<Map.Entry<LifecycleObserver, ?>>) field(LifecycleRegistry.class, "mObserverMap").get(registry))
            if (e.getKey() != AppController.appOpenManager) stale.add(e.getKey());
        for (LifecycleObserver o : stale) registry.removeObserver(o);
        // Zero counters with pause and stop marked as sent match a process with no started
        // activity, so the next activity start takes the started count from 0 to 1 and dispatches
        // ON_START.
        field(ProcessLifecycleOwner.class, "mStartedCounter").setInt(owner, 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").setInt(owner, 0);
        field(ProcessLifecycleOwner.class, "mPauseSent").setBoolean(owner, true);
        field(ProcessLifecycleOwner.class, "mStopSent").setBoolean(owner, true);
        // Lowering the registry to CREATED sends the remaining observer the down events, so the
        // coming ON_START is a real transition.
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) registry.setCurrentState(Lifecycle.State.CREATED);
        // Running the initializer provider attaches the owner to the application, as at process
        // start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /**
     * Looks only at fields declared on cls itself and throws NoSuchFieldException if the name is
     * absent.
     */
    public static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
