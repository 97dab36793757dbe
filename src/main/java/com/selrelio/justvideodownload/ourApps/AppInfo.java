/*
 * One catalog entry filled by Gson from the JSON list. Each field takes the key named in its
 * SerializedName, and the getters give the adapter and activity read access.
 */
package com.selrelio.justvideodownload.ourApps;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppInfo
        implements Serializable
{
    @SerializedName("title")
    String title;
    @SerializedName("image")
    String image;
    @SerializedName("link")
    String link;
    @SerializedName("subtitle") String subtitle;

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
}
