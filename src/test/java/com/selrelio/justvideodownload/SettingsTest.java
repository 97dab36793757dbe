/*
 * Robolectric tests of PreferencesActivity. tap finds a row by its preference key in the
 * activity's ListView adapter and clicks it, draining the main looper before and after. Each test
 * then checks what the click started. The folder row starts DirectoryChooserActivity. The rate row
 * falls back to a web listing when only a browser handles views. A language picked in the row's
 * dialog is saved and applied, right-to-left included, by a newly created settings screen.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrelio.justvideodownload.activity.DirectoryChooserActivity;
import com.selrelio.justvideodownload.activity.PreferencesActivity;
import com.selrelio.justvideodownload.utils.LanguageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: folder opens the chooser, the rate entry the store listing, a chosen language the next screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static PreferencesActivity openSettings() {
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    /** A tap on the settings row of that key. */
    private static void tap(PreferencesActivity settings, String key) {
        // Draining first lets the preference list finish binding before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = settings.getListView();
        ListAdapter adapter = rows.getAdapter();
        // Every adapter entry is cast to Preference; when no key matches, the loop ends and the
        // test fails with the key in the message.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // performItemClick with a freshly built row view calls the same list listener a
                // real tap does, which is where the preference's click handling runs.
                rows.performItemClick(adapter.getView(i, null, rows), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    @Test
    public void folderEntryOpensTheChooser() {
        tap(openSettings(), "folder");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rateEntryOpensTheWebListingWhenNoStoreAppHandlesMarketLinks() {
        // only a browser is installed
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The package manager now knows only this browser, with an https VIEW filter, so nothing
        // answers a market-scheme link.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the rate entry has to fall back to the https listing for
        // the test to see it.
        shadowOf(app).checkActivities(true);

        tap(openSettings(), "customRate");

        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.selrelio.justvideodownload"),
                shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aLanguageChosenInSettingsAppliesToTheNextScreen() {
        PreferencesActivity settings = openSettings();
        // Before any choice, the screen uses the default English locale.
        assertEquals("en", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());

        tap(settings, "languages");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(1); // العربية
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is saved through LanguageManager and read back as the code "ar".
        assertEquals("ar", LanguageManager.getSavedLanguage(app));

        // A fresh activity is built, not a recreated one, so this checks that the saved language
        // is applied when a screen is created.
        PreferencesActivity next = openSettings();
        Configuration configuration = next.getResources().getConfiguration();
        assertEquals("ar", configuration.getLocales().get(0).getLanguage());
        // Arabic is right-to-left, so the configuration's layout direction follows the locale.
        assertEquals(View.LAYOUT_DIRECTION_RTL, configuration.getLayoutDirection());
        // the screen itself is mirrored, not only its configuration
        assertEquals(View.LAYOUT_DIRECTION_RTL, next.getListView().getLayoutDirection());
    }
}
