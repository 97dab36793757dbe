/*
 * Holds a Uri and a title for one entry; the recent and card adapters load thumbnails from getUri
 * and test it for ".mp4". setSubtitle and setCaption have empty bodies.
 */
package com.selrelio.justvideodownload;

import android.net.Uri;

public class MediaItem {

    private Uri uri;
    private String title;

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setSubtitle(String subtitle) {
    }

    public void setCaption(String caption) {
    }

}
