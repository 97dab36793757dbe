/*
 * Reports the device's storage volumes as a name-to-directory map, and whether a second volume
 * exists at all. Both methods read the per-volume app directories from the context that
 * ContextHelper keeps. getStorageMap always has the primary entry and adds the removable one only
 * when it finds a mounted one.
 */
package com.selrelio.justvideodownload;

import android.content.Context;
import android.os.Environment;

import com.selrelio.justvideodownload.helper.ContextHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage volumes the home screen reports on. Uses the context kept by ContextHelper, so a
 * ContextHelper must have been constructed first.
 */
public class StorageInfo {

    /**
     * "sdCard" is the primary external storage directory. "externalSdCard" is the root of a
     * removable volume, present only while one is mounted.
     */
    public static Map<String, File> getStorageMap() {
        Map<String, File> storageMap = new HashMap<>();
        storageMap.put("sdCard", Environment.getExternalStorageDirectory());
        // Passing null asks for the app's own files directory on each volume. These paths sit
        // below the volume root, which is why the root is later cut out at "/Android".
        File[] externalFilesDirs = ContextHelper.getContext().getExternalFilesDirs(null);
        // Index 0 is the primary volume. A volume that is not available gives a null entry.
        for (int i = 1; i < externalFilesDirs.length; i++) {
            File dir = externalFilesDirs[i];
            // A volume must be non-null, removable and mounted all at once. An emulated or
            // non-removable secondary volume is passed over.
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                // "/storage/1A2B-3C4D/Android/data/<package>/files" gives "/storage/1A2B-3C4D".
                storageMap.put("externalSdCard", new File(dir.getPath().split("/Android")[0]));
                // Only the first matching volume is kept. Without the break, a later removable
                // volume would overwrite the same "externalSdCard" key.
                break;
            }
        }
        return storageMap;
    }

    /**
     * True when the device has a secondary storage volume, mounted or not.
     */
    public static Boolean hasSecondaryStorage() {
        Context context = ContextHelper.getContext();
        // Null entries for unavailable volumes still count toward the length, so a card that is
        // inserted but not mounted still makes this true.
        return context.getExternalFilesDirs(null).length > 1;
    }
}
