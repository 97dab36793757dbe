/*
 * Robolectric tests for MainActivity. setUp gives a returning user with mounted storage, the write
 * permission, an accepted disclaimer and an open count of 5, and makes the in-app review service
 * unbindable. Each test then adjusts preferences or the start intent and launches through start(),
 * which drains the main looper so that dialogs and activity starts posted during launch are
 * visible. The checks cover started intents, the fragment in R.id.container, the latest dialogs
 * and the stored preference values.
 */
package com.selrelio.justvideodownload.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.BrowserNewFragment;
import com.selrelio.justvideodownload.HomeFragment;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.TestUtil;
import com.selrelio.justvideodownload.ourApps.OurAppsActivity;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.videoDetail.VideoDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The main screen: toolbar menu, back handling, disclaimer, rate dialog, in-app review, start extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A device with its shared storage mounted, and a returning user: storage granted, disclaimer accepted, a few opens counted, no review asked yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("disclaimerFull", false).commit();
        LanguageManager.putIntPref(app, "openCount", 5);
        // A static flag, so it is reset in every setUp instead of keeping a value from an earlier
        // test.
        AppUtils.showDisclaimer = false;
        // No Play Store here: the in-app review service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Work posted while launching, such as dialogs or the review fallback, runs here before
        // the test inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // performIdentifierAction runs the item as if it were chosen from the toolbar menu.
        toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);
        assertEquals(app.getString(R.string.helpTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_downloading, 0);
        assertEquals(DownloadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // This item shows a custom action view, so the click goes to that view, not through
        // performIdentifierAction.
        toolbar.getMenu().findItem(R.id.action_our_app).getActionView().performClick();
        assertEquals(OurAppsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backInBrowserGoesBackAPageThenReturnsHome() {
        MainActivity activity = start();
        activity.findViewById(R.id.ll_home_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserNewFragment browser = (BrowserNewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The shadow lets the test set canGoBack and count goBack calls on the browser fragment's
        // WebView.
        ShadowWebView web = shadowOf((WebView) browser.binding.webView);

        web.setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // With a page to go back to, back calls goBack once and the browser fragment stays.
        assertEquals(1, web.getGoBackInvocations());
        assertSame(browser, activity.getSupportFragmentManager().findFragmentById(R.id.container));

        web.setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // With no history, goBack is not called again (the count stays 1) and home replaces the
        // browser.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    @Test
    public void disclaimerAcceptStoresFlagAndShowsHelp() {
        // Removing the key makes the disclaimer show at start.
        prefs.edit().remove("disclaimerFull").commit();
        start();
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.just_video_download_disclaimer), shadowOf(disclaimer).getTitle().toString());

        disclaimer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The default passed is true, so reading false proves the neutral button wrote the flag.
        assertEquals(false, prefs.getBoolean("disclaimerFull", true));
        assertEquals(app.getString(R.string.helpTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void ninthCountShowsRateDialog() {
        // One step below the count that shows the rate dialog.
        prefs.edit().putInt("numAperture", 8).commit();
        MainActivity activity = start();
        // Gallery, then back: the way back home is counted.
        activity.findViewById(R.id.ll_home_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Returning home raised the count from 8 to 9, and that ninth count shows the dialog with
        // the rating bar.
        assertEquals(9, prefs.getInt("numAperture", 0));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar));
    }

    @Test
    public void reviewOnSecondOpenFallsBackToStoreListing() throws Exception {
        // With openCount at 1, this start asks for an in-app review.
        LanguageManager.putIntPref(app, "openCount", 1);
        MainActivity activity = start();

        // The review flow cannot be had, so the store listing opens.
        TestUtil.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // The next ask date is stored as a week ahead.
        assertEquals(AppUtils.getDateAfterWeek(), LanguageManager.getStringPref(app, "reviewLastOpenDate"));
    }

    @Test
    public void reviewAskedAgainOnlyOnceTheStoredWeekHasPassed() {
        // A stored date in the far future is not yet due, so this start leaves it unchanged.
        LanguageManager.putStringPref(app, "reviewLastOpenDate", "2999-01-01");
        start();
        assertEquals("2999-01-01", LanguageManager.getStringPref(app, "reviewLastOpenDate"));

        // A stored date in the past is due, so this start asks again and stores the date a week
        // ahead.
        LanguageManager.putStringPref(app, "reviewLastOpenDate", "2000-01-01");
        start();
        assertEquals(AppUtils.getDateAfterWeek(), LanguageManager.getStringPref(app, "reviewLastOpenDate"));
    }

    @Test
    public void filePathExtraOpensPlayer() {
        // A filePath extra sends the same path on to the player screen.
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("filePath", "/sdcard/clip.mp4"));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("/sdcard/clip.mp4", player.getStringExtra("filePath"));
    }

    @Test
    public void oldFolderNameIsMigratedToFullPath() {
        // The old preference holds only a folder name.
        prefs.edit().putString("folder", "Clips").commit();
        start();
        // The name becomes a full path under the shared storage Download folder, and the old key
        // is left holding converted.
        assertEquals("/storage/emulated/0/Download/Clips", prefs.getString("downloadFolder", null));
        assertEquals("converted", prefs.getString("folder", null));
    }
}
