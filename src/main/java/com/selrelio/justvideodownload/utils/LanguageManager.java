/*
 * Applies a stored UI language to a Context's resources and offers small preference helpers. The
 * constructor reads the language from the default shared preferences under the key "languages",
 * falls back to the device language, and updates the resource configuration. The static prefs
 * field is assigned by the constructor and by getSavedLanguage, and saveLanguage writes through
 * it. The get/put helpers use a separate private file named "languages", not the default
 * preferences that hold the language.
 */
package com.selrelio.justvideodownload.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageManager {
    private static String PREFS_NAME = "languages";
    private static SharedPreferences prefs;
    /**
     * Each constructor call replaces this with the device language. Before any instance exists,
     * getSavedLanguage falls back to "ar".
     */
    private static String defaultLanguage = "ar";
    private Context context;

    public LanguageManager(Context ctx) {
        context = ctx;

        defaultLanguage = Locale.getDefault().getLanguage();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no language is saved, the device language is applied but nothing is written.
        String language = prefs.getString(PREFS_NAME, defaultLanguage);

        if (language != null) {
            applyLocale(language);
        } else {
            saveLanguage(defaultLanguage);
            applyLocale(defaultLanguage);
        }
    }

    /**
     * This also resets the shared static prefs that saveLanguage writes through.
     */
    public static String getSavedLanguage(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREFS_NAME, defaultLanguage);
    }

    /**
     * Missing keys return "", and the boolean and int readers below return false and 0.
     */
    public static String getStringPref(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static boolean getBooleanPref(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static int getIntPref(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putIntPref(Context context, String key, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void putStringPref(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Example: "fr" gives a French locale with left-to-right layout, while "ar" gives
     * right-to-left. Only this context's resources are updated.
     */
    public void applyLocale(String language) {
        Resources resources = context.getResources();
        Configuration updateConfig = new Configuration(resources.getConfiguration());
        Locale locale = new Locale(language);
        updateConfig.setLocale(locale);
        updateConfig.setLayoutDirection(locale);
        resources.updateConfiguration(updateConfig, null);
    }

    /**
     * Depends on the static prefs being set, by a constructor or by getSavedLanguage. apply()
     * writes asynchronously, and errors are only printed.
     */
    public void saveLanguage(String language) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_NAME, language);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
