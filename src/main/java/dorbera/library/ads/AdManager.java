package dorbera.library.ads;

import android.app.Activity;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * A stateful interstitial ads manager.
 * Two steps are necessary: Loading and Showing.
 */
class AdManager {
    /**
     * Callbacks from either network; which one triggered it is not told apart.
     */
    interface AdCallback {
        void onAdDismissed();
        void onAdReady();
    }

    AdManager(@NonNull Activity hostActivity, @NonNull String adMobUnitId, @NonNull String fbPlacementId){
        activity = hostActivity;

        adMobAd = new InterstitialAd(hostActivity);
        adMobAd.setAdUnitId(adMobUnitId);

        facebookAd = new com.facebook.ads.InterstitialAd(hostActivity, fbPlacementId);
    }

    private InterstitialAd adMobAd;
    private com.facebook.ads.InterstitialAd facebookAd;

    private Activity activity;
    private AdCallback callback;
    /**
     * Only set when Facebook is preferred, so the 5-second fallback in requestAd does not load
     * AdMob a second time.
     */
    private boolean adMobLoaded = false;

    /**
     * Stores the preference that AdHelper.initGoogleFirst reads on a later start; the cached flag
     * does not change now.
     */
    private void saveGoogleFirst(boolean googleFirst) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putBoolean("getIsGoogleFirst", googleFirst).commit();
    }

    /**
     * Skips a new request while one is still loading.
     */
    private void loadAdMob(){
        if(!adMobAd.isLoading()) {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdHelper.addTestDevices(builder);
            adMobAd.loadAd(builder.build());
        }
    }

    private void loadFacebook(){
        facebookAd.loadAd();
    }

    /**
     * Shows whichever ad is loaded, AdMob first.
     */
    void showAd(){
        if(adMobAd.isLoaded()){
            adMobAd.show();
        } else if (facebookAd.isAdLoaded()) {
            facebookAd.show();
        }
    }

    /**
     * Set up ads' callback.
     * @param callback notified when an ad is ready or dismissed; may be null
     */
    void setCallback(final AdCallback callback) {
        this.callback = callback;
        adMobAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // When AdMob is preferred, any load failure falls back to Facebook. Errors other
                // than network or no fill also make Facebook preferred on later starts.
                if(AdHelper.isGoogleFirst()) {
                    if(errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR && errorCode != AdRequest.ERROR_CODE_NO_FILL) {
                        saveGoogleFirst(false);
                    }
                    loadFacebook();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if(AdManager.this.callback != null) {
                    AdManager.this.callback.onAdDismissed();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // lets the fallback in requestAd() know that AdMob has loaded
                if(!AdHelper.isGoogleFirst()) {
                    adMobLoaded = true;
                }
                if(AdManager.this.callback != null) {
                    AdManager.this.callback.onAdReady();
                }
            }
        });

        facebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // When Facebook is preferred, error 1000 with a timeout message makes AdMob
                // preferred from the next start but loads nothing now. Any other error falls back
                // to AdMob at once.
                if(!AdHelper.isGoogleFirst()) {
                    if(adError.getErrorCode() == 1000
                            && adError.getErrorMessage().contains("Connection timed out")) {
                        saveGoogleFirst(true);
                    } else {
                        loadAdMob();
                    }
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {}

            @Override
            public void onAdLoaded(Ad ad) {
                if(AdManager.this.callback != null) {
                    AdManager.this.callback.onAdReady();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if(AdManager.this.callback != null) {
                    AdManager.this.callback.onAdDismissed();
                }
            }
        });
    }

    /**
     * Query whether the main ads is ready or not.
     * @return true if either one is ready
     */
    boolean isAdReady() {
        return adMobAd.isLoaded() || facebookAd.isAdLoaded();
    }

    /**
     * Check loading status. This is based on adMobAd.isLoading().
     * @return true if the AdMob ad is loading
     */
    boolean isAdLoading() {
        // Only AdMob loading is tracked; Facebook loading does not count.
        return adMobAd.isLoading();
    }

    /**
     * Starts loading an ad from the preferred network. If Facebook is preferred and no ad
     * has loaded after 5 seconds, AdMob is preferred from then on and loaded.
     */
    void requestAd() {
        if(AdHelper.isGoogleFirst()) {
            loadAdMob();
        } else {
            loadFacebook();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Gives up on Facebook only if AdMob is not loading and has never loaded
                    // through this listener.
                    if(!facebookAd.isAdLoaded() && !adMobAd.isLoading() && !adMobLoaded) {
                        saveGoogleFirst(true);
                        loadAdMob();
                    }
                }
            }, 5000);
        }
    }
}
