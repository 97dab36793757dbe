// Stand-in for Google Mobile Ads (play-services-ads 19.x) InitializationStatus. Not the real
// library: the app only receives it, so it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
