// Stand-in for Facebook Audience Network's interstitial (ad services are not rebuilt here). A load
// completes later on the main looper, failing through onError when no placement id is set;
// show() counts as the user seeing and closing the ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private static AdError nextError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** For tests only: the next load fails with this error. */
    public static void failNextLoadForTest(AdError error) {
        nextError = error;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void loadAd() {
        final AdError error = placementId == null || placementId.isEmpty()
                ? new AdError(1002, "Placement id is empty") : nextError;
        nextError = null;
        handler.post(() -> {
            loaded = error == null;
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, error);
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            handler.post(() -> {
                if (listener != null) {
                    listener.onInterstitialDisplayed(this);
                    listener.onInterstitialDismissed(this);
                }
            });
        }
    }
}
