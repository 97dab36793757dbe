/*
 * Robolectric tests of the launch from SplashActivity through IntroActivity and Dexter's
 * permission screen to MainActivity. Robolectric only records started activities, so each screen
 * is started by hand from the Intent the previous one asked for, which next waits for and checks.
 * setUp resets static flags and the process lifecycle so that a launch sees no state from an
 * earlier test. tearDown clears the proxy properties that one test sets. The tests also check what
 * the launch leaves behind: the "appData" catalogue, the intro flag, the folder name and the
 * shared link on the clipboard.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;
import com.selrelio.justvideodownload.activity.IntroActivity;
import com.selrelio.justvideodownload.activity.MainActivity;
import com.selrelio.justvideodownload.activity.SplashActivity;
import com.selrelio.justvideodownload.utils.AppOpenManager;
import com.selrelio.justvideodownload.utils.LanguageManager;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launch: Splash waits for the app-open ad and the catalogue, then Intro (first run) or Main. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String LINK = "https://example.com/clip.mp4";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a fresh process: the app's statics start unset
        SplashActivity.adLoaded = false;
        SplashActivity.dataLoaded = false;
        // sharedText is private, so it is cleared by reflection.
        TestUtil.field(SplashActivity.class, "sharedText").set(null, null);
        AppOpenManager.isLoadingAd = false;
        TestUtil.newProcessLifecycle();
    }

    @After
    public void tearDown() {
        // Clearing these after each test keeps later HTTPS connections in the same JVM from going
        // through the mock proxy.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The storage permission prompt Dexter's screen raised: the user allows it. */
    private void allowAtPrompt() throws Exception {
        DexterActivity dexter = start(DexterActivity.class, next(DexterActivity.class));
        // Dexter raises the request from its own activity. The test grants it on the shadow app
        // and delivers the result by hand, as the system would after the user allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The next activity the app asks the system for. */
    private Intent next(Class<?> expected) throws Exception {
        // A one-element array lets the lambda keep the intent it polled, since a local captured by
        // a lambda must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns, so each call to next consumes one
        // started activity.
        TestUtil.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
    }

    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static View find(View v, Class<?> cls, String text) {
        // Depth-first search returning the first view of the class. With a non-null text the view
        // must also match that text, and it is cast to Button for the comparison.
        if (cls.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String bundledCatalogue() {
        return AppUtils.readAssetAsString(app, "related_apps_data.json");
    }

    @Test
    public void firstLaunchGoesThroughIntroToMain() throws Exception {
        // With no active network the catalogue is not fetched, and Splash is expected to store the
        // bundled asset as "appData".
        offline();
        start(SplashActivity.class, launcher());
        Intent introIntent = next(IntroActivity.class);
        assertEquals(bundledCatalogue(), LanguageManager.getStringPref(app, "appData"));

        IntroActivity intro = start(IntroActivity.class, introIntent);
        View root = intro.getWindow().getDecorView();
        ((ViewPager) find(root, ViewPager.class, null)).setCurrentItem(2);
        find(root, Button.class, "DONE").performClick();
        allowAtPrompt();
        next(MainActivity.class);

        assertTrue(intro.isFinishing());
        assertTrue(app.getSharedPreferences("Intro", Context.MODE_PRIVATE).getBoolean("isdone", false));
        // Finishing the intro sets the intro flag and the download folder name "Qdownloader".
        assertEquals("Qdownloader", PreferenceManager.getDefaultSharedPreferences(app).getString("downloadFolderName", ""));
    }

    @Test
    public void laterLaunchForwardsSharedTextToMain() throws Exception {
        app.getSharedPreferences("Intro", Context.MODE_PRIVATE).edit().putBoolean("isdone", true).apply();
        // A last-fetch date a week ahead marks the catalogue as already fetched for this launch.
        LanguageManager.putStringPref(app, "appDataLangLastDate", AppUtils.getDateAfterWeek());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LINK)
                .setClass(app, SplashActivity.class);
        SplashActivity splash = start(SplashActivity.class, share);

        assertEquals(LINK, next(MainActivity.class).getStringExtra("shareText"));
        // the app-open ad failed to load ("no ad"), which ended the splash's wait
        assertTrue(SplashActivity.adLoaded);
        // The splash finishes after forwarding, and the shared link is also copied to the
        // clipboard.
        assertTrue(splash.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareIntoIntroGoesToMainWithTheText() throws Exception {
        // A share sent straight to IntroActivity skips Splash and still passes the permission
        // prompt before reaching Main.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LINK)
                .setClass(app, IntroActivity.class);
        start(IntroActivity.class, share);
        allowAtPrompt();

        assertEquals(LINK, next(MainActivity.class).getStringExtra("shareText"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void failedCatalogueFetchKeepsTheBundledOneAndMovesOn() throws Exception {
        // online, but the catalogue host cannot be reached: its https goes through a local proxy that refuses it
        MockWebServer proxy = TestUtil.localServer();
        // The proxy answers the tunnel request with 503, so the HTTPS fetch fails before it
        // reaches the host.
        proxy.enqueue(new MockResponse().setResponseCode(503));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        start(SplashActivity.class, launcher());

        next(IntroActivity.class);
        assertEquals(bundledCatalogue(), LanguageManager.getStringPref(app, "appData"));
        // not marked as fetched: the next launch tries again
        assertEquals("", LanguageManager.getStringPref(app, "appDataLangLastDate"));
        assertFalse(LanguageManager.getBooleanPref(app, "allow_youtube"));
        // The only request the proxy saw is the CONNECT tunnel for the catalogue host on port 443.
        assertEquals("CONNECT apps.example:443 HTTP/1.1", proxy.takeRequest().getRequestLine());
        proxy.shutdown();
    }
}
