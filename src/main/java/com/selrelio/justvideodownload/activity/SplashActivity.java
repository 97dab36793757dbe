/*
 * Runs the launch screen, which waits for two static flags, adLoaded and dataLoaded, before
 * opening MainActivity or IntroActivity. dataLoaded becomes true once the related-apps data is
 * settled. That data is fetched from the network when no refresh date is stored or that date has
 * passed; otherwise the cached copy or the bundled asset is used. launchNextScreen moves on only
 * when both flags are true, so it is called from each completion path and acts when the later flag
 * arrives. A shared text/plain intent is copied to the clipboard and passed on as "shareText".
 */
package com.selrelio.justvideodownload.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.justvideodownload.AppController;
import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.utils.ApiRequestTask;
import com.selrelio.justvideodownload.utils.AppOpenManager;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.NetworkUtils;
import com.selrelio.justvideodownload.utils.RequestParam;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static so that launchNextScreen, which is itself static, can read it.
     */
    private static String sharedText;
    public static boolean adLoaded;
    public static boolean dataLoaded;
    /**
     * Holds the current splash instance so static launchNextScreen can start the next screen from
     * network callbacks.
     */
    public static Activity activity;

    /**
     * Does nothing until both flags are true. The next screen is MainActivity once the "isdone"
     * flag in the "Intro" preferences is set, and IntroActivity before that. Shared text and a
     * "filePath" extra are copied forward. finishAffinity then closes this activity and the others
     * in its task, so back does not return to the splash screen.
     */
    public static void launchNextScreen() {
        if (adLoaded && dataLoaded) {
            Intent intent;

            if (activity.getSharedPreferences("Intro", MODE_PRIVATE).getBoolean("isdone", false)) {
                intent = new Intent(activity, MainActivity.class);
            } else {
                intent = new Intent(activity, IntroActivity.class);
            }

            if (sharedText != null && !sharedText.isEmpty()) {
                intent.putExtra("shareText", sharedText);
            }

            // Pass the filePath extra on to the next screen
            if (activity.getIntent().hasExtra("filePath")) {
                intent.putExtra("filePath", activity.getIntent().getStringExtra("filePath"));
            }

            activity.startActivity(intent);
            activity.finishAffinity();
        }
    }

    /**
     * Acts only on ACTION_SEND with type "text/plain" and a non-null EXTRA_TEXT. The text goes to
     * the clipboard and to sharedText before the next screen is tried.
     */
    private void handleShareIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                Log.e("TEST", "share");
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    AppUtils.copyToClipboard(this, sharedText);
                    launchNextScreen();
                }
            }
        }
    }

    /**
     * POSTs with no parameters. Both callbacks set dataLoaded, so a network failure never blocks
     * the splash screen. On success, the response is cached as "appData" together with the next
     * refresh date. "allow_youtube" is stored as false when the key is absent, and a JSON parse
     * error leaves its previous value in place.
     */
    private void fetchRelatedApps() {
        ArrayList<RequestParam> params = new ArrayList<>();
        ApiRequestTask requestTask = new ApiRequestTask("POST", params, "https://apps.example/related_apps_data_lang.json", new ApiRequestTask.ResultCallback() {
            @Override
            public void onError(String error) {
                dataLoaded = true;
                launchNextScreen();
            }

            @Override
            public void onSuccess(String response) {
                dataLoaded = true;
                LanguageManager.putStringPref(SplashActivity.this, "appDataLangLastDate", AppUtils.getDateAfterWeek());
                LanguageManager.putStringPref(SplashActivity.this, "appData", response);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    LanguageManager.putBooleanPref(SplashActivity.this, "allow_youtube", jsonObject.has("allow_youtube") ? jsonObject.getBoolean("allow_youtube") : false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                launchNextScreen();
            }
        }, false, this, "");
        requestTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = SplashActivity.this;
        // Static flags outlive the activity, so both are reset on each creation.
        adLoaded = false;
        dataLoaded = false;
        AppOpenManager.canShowOnStart = true;
        AppController.getInstance().startServices();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        String lastDate = LanguageManager.getStringPref(this, "appDataLangLastDate");

        // First run: "appData" is seeded from the bundled asset before any network call, so data
        // exists even if the fetch fails.
        if (lastDate.isEmpty()) {
            // read file
            LanguageManager.putStringPref(SplashActivity.this, "appData", AppUtils.readAssetAsString(this, "related_apps_data.json"));
            // network available
            if (NetworkUtils.isNetworkAvailable()) {
                fetchRelatedApps();
            } else {
                dataLoaded = true;
                launchNextScreen();
            }
        } else {
            Date currentDate = AppUtils.parseDate(AppUtils.getCurrentDate());
            Date lastOpenDate = AppUtils.parseDate(lastDate);
            // Refreshes only after the stored date has passed; when offline, "appData" is reset to
            // the bundled asset.
            if (currentDate.after(lastOpenDate)) {
                if (NetworkUtils.isNetworkAvailable()) {
                    fetchRelatedApps();
                } else {
                    dataLoaded = true;
                    LanguageManager.putStringPref(SplashActivity.this, "appData", AppUtils.readAssetAsString(this, "related_apps_data.json"));
                    launchNextScreen();
                }
            } else {
                dataLoaded = true;
                launchNextScreen();
            }
        }

        // For a share intent, launchNextScreen runs inside handleShareIntent, and only when the
        // shared text is not null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleShareIntent(intent);
        } else {
            launchNextScreen();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share delivered to an instance that already exists is handled the same way as one
        // delivered in onCreate.
        handleShareIntent(intent);
    }
}
