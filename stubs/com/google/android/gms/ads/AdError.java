// Stand-in for Google Mobile Ads (play-services-ads 19.x) AdError. Not the real library.
package com.google.android.gms.ads;

/**
 * Unlike the library's AdError, this stub has no getCode, getMessage or getDomain; only toString
 * shows the values.
 */
public class AdError {

    private final int code;
    private final String message;

    AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
