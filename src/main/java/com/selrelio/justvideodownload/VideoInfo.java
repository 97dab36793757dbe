/*
 * Describes one downloadable variant of a video: id, quality label, URL, size and extension as
 * strings, a title, and an enabled flag. It implements Serializable, so instances can go through
 * Java serialization. Every field except title is set only in the constructor, and setTitle is the
 * only setter.
 */
package com.selrelio.justvideodownload;

import java.io.Serializable;

public class VideoInfo implements Serializable {

    String id;
    String title;
    String quality;
    String url;
    String size;
    String extension;
    boolean enabled;

    /**
     * Arguments are not in field order: quality comes before url, and title and the thumb argument
     * come after extension, so callers must match this positional order.
     */
    public VideoInfo(String id,String quality, String url,String size,String extension, String title,String thumb, boolean enabled) {
        this.id = id;
        this.quality = quality;
        this.url = url;
        this.size = size;
        this.extension = extension;
        this.title = title;
        this.enabled = enabled;
    }

    public String getQuality() {
        return quality;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() { return url; }

    public String getSize() { return size; }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(String title) { this.title = title; }




}
