/*
 * Robolectric tests of push handling through OneSignal. deliver runs OneSignal.deliverNotification
 * on its own thread, joins it, and looks up the posted Notification in the shadow
 * NotificationManager by the id it reports. open sends the notification's content intent, drains
 * the main looper and takes the started activity. Each test builds a JSON payload and checks
 * either the posted style or where a tap leads: a launch URL, a customkey URL inside
 * additionalData, or the splash screen carrying the extra data.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.selrelio.justvideodownload.activity.SplashActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push notifications through AppController's OneSignal handlers and the manifest's NotificationServiceExtension:
 * the OneSignal stand-in plays the push service (a payload arrives, the user taps the posted notification).
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Delivers the payload on a worker thread, as the push service does, and returns what was posted. */
    private Notification deliver(JSONObject payload) throws Exception {
        // A one-element array gets the result out of the lambda, which can only capture
        // effectively final locals; join makes the write visible to this thread.
        OSNotification[] delivered = new OSNotification[1];
        Thread service = new Thread(() -> delivered[0] = OneSignal.deliverNotification(app, payload));
        service.start();
        service.join();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(delivered[0].getAndroidNotificationId());
    }

    /** The user taps the notification; returns the activity the app starts. */
    private Intent open(Notification notification) throws Exception {
        // send throws PendingIntent.CanceledException if the intent has been cancelled, and that
        // fails the test.
        notification.contentIntent.send();
        // Any activity start the app posts to the main thread is run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bigPictureNotificationIsPostedWithBigPictureStyle() throws Exception {
        // The picture is served by an OkHttp MockWebServer; the finally block shuts it down even
        // when an assertion fails.
        MockWebServer server = TestUtil.localServer();
        try {
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(Base64.decode(PNG, Base64.DEFAULT))));
            Notification n = deliver(new JSONObject().put("title", "New").put("body", "Look")
                    .put("bigPicture", server.url("/picture.png").toString()));

            // takeRequest waits for the request, proving the picture was actually fetched from the
            // path given in bigPicture.
            assertEquals("/picture.png", server.takeRequest().getPath());
            // EXTRA_TEMPLATE holds the style's class name, and a nested class's binary name uses a
            // dollar sign.
            assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals("New", n.extras.getString(Notification.EXTRA_TITLE));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void openingOneWithLaunchUrlViewsIt() throws Exception {
        Notification n = deliver(new JSONObject().put("title", "News").put("launchURL", "https://example.com/news"));
        // A payload without bigPicture gets no style, so the template extra is absent.
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));

        Intent started = open(n);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
    }

    @Test
    public void openingOneWithCustomKeyViewsThatUrl() throws Exception {
        // customkey sits inside additionalData, not at the top level, yet the tap still opens that
        // URL with a VIEW intent.
        Intent started = open(deliver(new JSONObject().put("title", "Offer")
                .put("additionalData", new JSONObject().put("customkey", "https://example.com/offer"))));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offer", started.getDataString());
    }

    @Test
    public void openingOneWithOnlyDataStartsSplashWithData() throws Exception {
        JSONObject data = new JSONObject().put("promo", "summer");
        Intent started = open(deliver(new JSONObject().put("title", "Hi").put("additionalData", data)));
        // With extra data but no URL, a tap goes to SplashActivity, which receives the data as its
        // JSON string in the "data" extra.
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(data.toString(), started.getStringExtra("data"));
        // The flag is tested with a mask because other flags may be set alongside it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
