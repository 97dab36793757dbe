// Stand-in for Google Mobile Ads (play-services-ads 19.x) AdRequest. Not the real library:
// a request carries nothing, because the stand-in never serves an ad.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * The library's Builder also takes keywords, a content URL and network extras; this stub's has
     * no setters, so every request is the same empty object.
     */
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
