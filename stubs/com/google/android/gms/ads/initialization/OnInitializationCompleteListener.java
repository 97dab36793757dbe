// Stand-in for Google Mobile Ads (play-services-ads 19.x) OnInitializationCompleteListener.
// Not the real library.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
