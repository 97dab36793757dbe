/*
 * Robolectric tests of the other-apps screen. setUp clears the active network, so the activity has
 * to build its list without fetching anything. openList starts the activity, drains the main
 * looper, checks that the progress bar is gone and the list is shown, and each test then reads
 * titles from the bound view holders. The cache test writes its two preferences before calling
 * openList, because the screen reads them while it is being created.
 */
package com.selrelio.justvideodownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.justvideodownload.ourApps.OurAppsActivity;
import com.selrelio.justvideodownload.utils.LanguageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Our apps": the catalogue's entries for the device language, without this app, a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class OurAppsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // offline: the list comes from the bundled or cached catalogue, nothing is fetched
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private RecyclerView openList() {
        OurAppsActivity activity = Robolectric.buildActivity(OurAppsActivity.class).setup().get();
        // Runs the work the activity queued on the main thread during creation; the visibility
        // checks and the view-holder lookups below depend on it having finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.pb_more_app).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_more_app);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static String title(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so a
        // position past the rendered rows fails here with a NullPointerException instead of an
        // assertion message.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_app_title)).getText().toString();
    }

    @Test
    public void listsTheBundledEnglishEntriesWithoutThisAppAndOpensATappedOne() {
        RecyclerView list = openList();

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Video Player", title(list, 0));
        assertEquals("File Manager", title(list, 1));
        assertEquals("Music Player", title(list, 2));

        // Position 1 is the second row, so the started VIEW intent must carry that entry's link;
        // getNextStartedActivity removes the intent from the queue it reads.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.filemanager"), open.getData());
    }

    @Test
    public void aCatalogueNotYetDueIsShownFromTheCache() {
        // Setting the last-date preference a week ahead marks the catalogue as not yet due, so the
        // JSON in "appData" is expected in place of the bundled list.
        LanguageManager.putStringPref(app, "appDataLangLastDate", AppUtils.getDateAfterWeek());
        LanguageManager.putStringPref(app, "appData", "{\"data\":{\"english\":[{\"title\":\"Cached App\",\"subtitle\":\"s\","
                + "\"image\":\"\",\"link\":\"https://play.google.com/store/apps/details?id=com.example.cached\"}]},\"allow_youtube\":true}");

        RecyclerView list = openList();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cached App", title(list, 0));
        // The cached JSON also carries allow_youtube, which the screen is expected to copy into
        // its own boolean preference when it reads the cache.
        assertEquals(true, LanguageManager.getBooleanPref(app, "allow_youtube"));
    }
}
