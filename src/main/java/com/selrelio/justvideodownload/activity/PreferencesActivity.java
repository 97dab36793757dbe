/*
 * Shows the preference screen from R.xml.preferences, with the saved language applied in
 * attachBaseContext. Two preferences get click handlers. "customRate" opens the store listing, but
 * only when AppUtils.distributionChannel equals "GooglePlay". "folder" opens a directory chooser,
 * and if the first chooser activity cannot be started it falls back to the other one.
 */
package com.selrelio.justvideodownload.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.selrelio.justvideodownload.AppUtils;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.utils.LanguageManager;
import com.selrelio.justvideodownload.utils.LocaleContextHelper;

import java.util.Locale;

public class PreferencesActivity extends PreferenceActivity {

    /**
     * Set in onCreate from the application context and read only inside the "customRate" click
     * handler.
     */
    private String packageName;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextHelper.wrap(newBase, new Locale(LanguageManager.getSavedLanguage(newBase))));
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager languageManager = new LanguageManager(this);

        addPreferencesFromResource(R.xml.preferences);
        packageName = getApplicationContext().getPackageName();

        // For any other distribution channel no listener is attached, so "customRate" keeps
        // whatever behavior its XML entry gives it.
        if (AppUtils.distributionChannel.equals("GooglePlay"))
            findPreference("customRate").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference arg0) {

                            Intent goMarket;
                            if (packageName.equals("com.selrelio.justvideodownload")) {
                                // Tries the market: scheme first and switches to the https store
                                // page when no app can handle it.
                                try {
                                    goMarket = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + getPackageName()));
                                    startActivity(goMarket);
                                } catch (ActivityNotFoundException e) {
                                    goMarket = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id="
                                                    + getPackageName()));
                                    startActivity(goMarket);
                                }
                            } else {
                                try {
                                    goMarket = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + getPackageName()));
                                    startActivity(goMarket);
                                } catch (ActivityNotFoundException e) {
                                    goMarket = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id="
                                                    + getPackageName()));
                                    startActivity(goMarket);
                                }
                            }

                            // Returning true marks the click as handled, so the preference's
                            // default action does not run.
                            return true;
                        }
                    });

        findPreference("folder").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Any exception from starting DirectoryChooserActivity, such as
                        // ActivityNotFoundException, leads to ReactiveDirectoryChooserActivity
                        // instead.
                        try {
                            startActivity(new Intent(getApplicationContext(), DirectoryChooserActivity.class));
                        } catch (Exception e) {
                            startActivity(new Intent(getApplicationContext(), ReactiveDirectoryChooserActivity.class));
                        }
                        // Returning false lets the preference's default click handling run after
                        // the chooser starts.
                        return false;
                    }
                });
    }
}
