/*
 * Screen that lists related apps from a JSON catalog and opens an entry's link when it is tapped.
 * The catalog and its next refresh date live in LanguageManager preferences: on first start the
 * bundled asset seeds the cache, and later starts fetch again only once the saved date has passed.
 * loadApps either POSTs for a fresh catalog or parses the cached one; both paths store the
 * "allow_youtube" flag, pick the array for the current language, drop this app's own entry and
 * refresh the shared apps list that the adapter reads.
 */
package com.selrelio.justvideodownload.ourApps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.binding.ActivityOurAppsBinding;
import com.selrelio.justvideodownload.utils.ApiRequestTask;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;
import com.selrelio.justvideodownload.utils.NetworkUtils;
import com.selrelio.justvideodownload.utils.RequestParam;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OurAppsActivity extends AppCompatActivity
{
    private ActivityOurAppsBinding binding;
    private ArrayList<AppInfo> apps = new ArrayList<>();
    private AppsAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with the saved language before any resources load, so every
        // string on this screen follows that choice.
        super.attachBaseContext(LocaleContextHelper.wrap(
                newBase,
                new Locale(LanguageManager.getSavedLanguage(newBase))
        ));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = ActivityOurAppsBinding.inflate(getLayoutInflater());
        new LanguageManager(OurAppsActivity.this);
        setContentView(binding.getRoot());

        // A tap hands the entry's link to whichever app handles ACTION_VIEW for that URI.
        adapter = new AppsAdapter(OurAppsActivity.this, apps, (position, app) -> {

            Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
            openURL.setData(Uri.parse(app.getLink()));
            startActivity(openURL);

        });
        binding.recyclerView
                .setLayoutManager(new LinearLayoutManager(OurAppsActivity.this));
        binding.recyclerView.setAdapter(adapter);
        // Holds the due date of the next refresh; an empty value means no successful fetch or
        // seeding has happened yet.
        String previousDate = LanguageManager
                .getStringPref(OurAppsActivity.this, "appDataLangLastDate");
        // getStringPref must return an empty string rather than null here, or the isEmpty call
        // throws.
        if (previousDate.isEmpty())
        {
            // First start: seed the cache from the bundled asset
            LanguageManager.putStringPref(OurAppsActivity.this, "appData", AppUtils
                    .readAssetAsString(OurAppsActivity.this, "related_apps_data.json"));
            // With no network, the just-seeded asset is not empty, so loadApps falls through to
            // the cached branch and shows the bundled list.
            loadApps(NetworkUtils.isNetworkAvailable());
        }
        else
        {
            // Refresh only when today is strictly after the saved date; on the due date itself the
            // cache is still used.
            if (AppUtils.parseDate(AppUtils.getCurrentDate())
                        .after(AppUtils.parseDate(previousDate)))
            {
                loadApps(NetworkUtils.isNetworkAvailable());
            }
            else
            {
                // Not yet due: force the cached path even when online.
                loadApps(false);
            }
        }

    }

    /**
     * hasInternet asks for a network fetch; an empty cache also forces the fetch branch whatever
     * the flag says.
     */
    private void loadApps(boolean hasInternet)
    {
        String appData = LanguageManager.getStringPref(OurAppsActivity.this, "appData");
        if (hasInternet || appData.isEmpty())
        {
            // The connection is checked again, and without it this branch returns leaving the list
            // and progress bar as they were.
            if (NetworkUtils.isNetworkAvailable())
            {
                // A POST with no parameters to the catalog URL; the result arrives in the callback
                // below.
                ApiRequestTask requestTask = new ApiRequestTask(
                        "POST", new ArrayList<RequestParam>(),
                        "https://catalog.example/related_apps_data_lang.json",
                        new ApiRequestTask.ResultCallback()
                        {
                            @Override
                            public void onSuccess(String result)
                            {
                                // The list is shown before parsing, so a malformed body still
                                // hides the progress bar.
                                binding.recyclerView.setVisibility(View.VISIBLE);
                                binding.progressBar.setVisibility(View.GONE);
                                try
                                {
                                    JSONObject resultObject = new JSONObject(result);
                                    JSONObject appJson = resultObject.getJSONObject("data");
                                    // The next due date and the raw response are saved only once
                                    // the response holds the catalog, so a bad body keeps the
                                    // cache and the refresh stays due.
                                    LanguageManager.putStringPref(
                                            OurAppsActivity.this,
                                            "appDataLangLastDate",
                                            AppUtils.getDateAfterWeek()
                                    );
                                    LanguageManager.putStringPref(
                                            OurAppsActivity.this,
                                            "appData", result
                                    );
                                    // Missing or false "allow_youtube" is stored as false.
                                    LanguageManager.putBooleanPref(
                                            OurAppsActivity.this,
                                            "allow_youtube",
                                            resultObject
                                                    .has("allow_youtube") && resultObject
                                                    .getBoolean("allow_youtube")
                                    );
                                    Gson gson = new Gson();
                                    Type listType = new TypeToken<ArrayList<AppInfo>>()
                                    {}.getType();
                                    apps.clear();
                                    // The catalog's "data" object is keyed by language name; a
                                    // missing key throws JSONException, leaving the list as it
                                    // was.
                                    apps.addAll(gson.fromJson(
                                            appJson.getJSONArray(AppUtils.getLanguageName())
                                                    .toString(),
                                            listType
                                    ));
                                    // Hide this app itself from the list
                                    AppInfo appWillRemove = null;
                                    // The loop keeps only the last match and removes just that one
                                    // entry after iterating, which avoids changing the list during
                                    // the for-each.
                                    for (AppInfo app : apps)
                                    {
                                        // Stripping the store URL prefix leaves the package id,
                                        // which is compared to this app's id ignoring case.
                                        if (app.getLink().replace(
                                                        "https://play" + ".google" +
                                                                ".com/store/apps/details?id=",
                                                        ""
                                                ).equalsIgnoreCase("com.selrelio" +
                                                                           ".justvideodownload"))
                                        {
                                            appWillRemove = app;
                                        }
                                    }
                                    if (appWillRemove != null)
                                    {
                                        apps.remove(appWillRemove);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // On error nothing is written, so the saved date stays where it was
                            // and the next start tries again.
                            @Override
                            public void onError(String error)
                            {

                            }
                        }, false, OurAppsActivity.this, ""
                );
                requestTask.execute();
            }
        }
        else
        {
            // Cached path: the same parsing as the network response, without touching the saved
            // date or the cached body.
            binding.recyclerView.setVisibility(View.VISIBLE);
            binding.progressBar.setVisibility(View.GONE);
            try
            {
                JSONObject resultObject = new JSONObject(appData);
                JSONObject appJson = resultObject.getJSONObject("data");
                LanguageManager.putBooleanPref(
                        OurAppsActivity.this,
                        "allow_youtube",
                        resultObject.has("allow_youtube") && resultObject.getBoolean("allow_youtube")
                );
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<AppInfo>>()
                {}.getType();
                apps.clear();
                apps.addAll(gson.fromJson(
                        appJson.getJSONArray(AppUtils.getLanguageName()).toString(),
                        listType
                ));
                // Hide this app itself from the list
                AppInfo appWillRemove = null;
                for (AppInfo app : apps)
                {
                    if (app.getLink()
                                .replace("https://play.google" +
                                                 ".com/store/apps/details?id=", "")
                                .equalsIgnoreCase(
                                        "com.selrelio" +
                                                ".justvideodownload"))
                    {
                        appWillRemove = app;
                    }
                }
                if (appWillRemove != null)
                {
                    apps.remove(appWillRemove);
                }
                adapter.notifyDataSetChanged();
            }
            catch (JSONException err)
            {
                err.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Turns on the Up arrow, which requires an action bar; onOptionsItemSelected handles it as
        // android.R.id.home.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {


        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        // Returns true for every item, marking each selection handled, although only home has an
        // action.
        return true;

    }
}
