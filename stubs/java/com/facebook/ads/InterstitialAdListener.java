// Stand-in for Facebook Audience Network (ad services are not rebuilt here): interstitial events.
package com.facebook.ads;

public interface InterstitialAdListener {
    void onAdClicked(Ad ad);

    void onError(Ad ad, AdError adError);

    void onInterstitialDisplayed(Ad ad);

    void onAdLoaded(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
