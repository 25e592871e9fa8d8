// Stand-in for Google Mobile Ads (ad services are not rebuilt here): the ad events a listener hears.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdOpened, so a listener here hears nothing when an ad shows.
 */
public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}
}
