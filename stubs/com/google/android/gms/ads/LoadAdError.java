// Stand-in for Google Mobile Ads (play-services-ads 19.x) LoadAdError. Not the real library:
// the only error it ever reports is that no ad is available.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    static final int NO_FILL = 3;

    LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(NO_FILL, "No ad available (stand-in)");
    }
}
