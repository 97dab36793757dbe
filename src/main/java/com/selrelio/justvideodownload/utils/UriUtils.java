/*
 * Resolves file and content Uris to a filesystem path; for a content Uri it queries the provider
 * for the MediaStore DATA column, and for any other scheme it gives null.
 */
package com.selrelio.justvideodownload.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a Uri into the file path behind it.
 */
public class UriUtils {

    /**
     * A file Uri gives its own path; a content Uri gives its MediaStore DATA column. Returns null
     * when the Uri has no such path.
     */
    public static String getPath(Context context, Uri uri) {
        // The scheme comparison ignores case, and a null scheme matches neither branch, so such a
        // Uri falls through to null.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // query can give null, for instance when no provider answers for the Uri; that case
            // also ends in null.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        // getColumnIndex returns -1 when the provider does not supply the DATA
                        // column, so a cursor without it gives null rather than an exception.
                        if (column >= 0) {
                            return cursor.getString(column);
                        }
                    }
                } finally {
                    // In finally, so the cursor is closed on the early return with a path as well
                    // as on the paths that fall through to null.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
