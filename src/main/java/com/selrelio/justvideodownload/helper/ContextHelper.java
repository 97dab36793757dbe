/*
 * A static field shared by every caller. Each construction overwrites it with the caller's
 * application context, and getContext returns null until the first construction.
 */
package com.selrelio.justvideodownload.helper;

import android.content.Context;

/**
 * Keeps the application context for the app. The screens construct it only for this side
 * effect; StorageInfo reads the kept context back.
 */
public class ContextHelper {

    private static Context appContext;

    public ContextHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }
}
