package com.selrelio.justvideodownload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

/** Helpers shared by the tests. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds (worker threads post their results there); fails after 60 s (a loaded machine can be slow). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 60 s");
            Thread.sleep(10);
        }
    }

    /** A started MockWebServer on 127.0.0.1 (the only address tests may reach). */
    public static MockWebServer localServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }
}
