// Stand-in for Google Mobile Ads' interstitial (ad services are not rebuilt here). A load completes
// later on the main looper, failing with ERROR_CODE_INVALID_REQUEST when no unit id is set;
// show() counts as the user seeing and closing the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static Integer nextError;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId = "";
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    /** For tests only: the next load fails with this error code. */
    public static void failNextLoadForTest(int errorCode) {
        nextError = errorCode;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final Integer error = adUnitId == null || adUnitId.isEmpty() ? Integer.valueOf(AdRequest.ERROR_CODE_INVALID_REQUEST) : nextError;
        nextError = null;
        loading = true;
        handler.post(() -> {
            loading = false;
            loaded = error == null;
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    public void show() {
        if (loaded) {
            loaded = false;
            handler.post(() -> {
                if (listener != null) {
                    listener.onAdClosed();
                }
            });
        }
    }
}
