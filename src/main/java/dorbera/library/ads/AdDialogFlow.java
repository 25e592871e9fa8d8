/*
 * Shows interstitial ads around an activity: Builder fills a private instance, and build() starts
 * loading through an AdManager unless premium is purchased. Launches are counted in default
 * SharedPreferences, and an ad is requested every adInterval launches. The counter is reset to 1
 * when an ad is shown. showAd shows a ready ad before the caller's callback runs. showRate chains
 * the rate dialog, an exit ad and a timed exiting dialog. It ends in finishOrNotify, which
 * finishes the activity or calls the stored callback. startLoading reads the unit ids, interval
 * and showAdAfter, so every setter must run before build.
 */
package dorbera.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import dorbera.library.R;
import dorbera.library.premium.Premium;
import dorbera.library.rate.RateCallback;
import dorbera.library.rate.RateDialog;
import dorbera.widget.DialogFactory;

/**
 * This class is used to show ads after an activity is finished or it controls a dialog's ad flow.
 * Supports AdMob and Facebook interstitial ads.
 */
public class AdDialogFlow {
    /**
     * The constructor is private, so this is the only way to get an instance; each setter writes
     * straight into the instance being built.
     */
    public static class Builder {
        private AdDialogFlow controller;

        public Builder(Activity activity){
            controller = new AdDialogFlow(activity);
        }

        public Builder setDialogStyle(int style){
            controller.setDialogStyle(style);
            return this;
        }

        public Builder setAdMobUnitId(@NonNull String unitId){
            controller.setAdMobUnitId(unitId);
            return this;
        }

        public Builder setShowAdAfter(boolean show){
            controller.setShowAdAfter(show);
            return this;
        }

        public Builder setAdInterval(int interval){
            controller.setAdInterval(interval);
            return this;
        }

        public Builder setFbPlacementId(@NonNull String placementId){
            controller.setFbPlacementId(placementId);
            return this;
        }

        /**
         * showOnLoad is only read by the loading dialog's timers, so it has no effect unless
         * showAdAfter was set.
         */
        public AdDialogFlow build(boolean showOnLoad){
            controller.startLoading(showOnLoad);
            return controller;
        }
    }

    private AdDialogFlow(Activity activity){
        this.activity = activity;
    }

    /**
     * With no callback stored by showRate, the flow ends by finishing the host activity.
     */
    private void finishOrNotify(){
        if(callback == null){
            activity.finish();
        } else {
            callback.onFinish();
        }
    }

    private void setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    private void setAdMobUnitId(String adMobUnitId) {
        this.adMobUnitId = adMobUnitId;
    }

    private void setAdInterval(int adInterval) {
        this.adInterval = adInterval;
    }

    private void setFbPlacementId(String fbPlacementId) {
        this.fbPlacementId = fbPlacementId;
    }

    private void setShowAdAfter(boolean showAdAfter) {
        this.showAdAfter = showAdAfter;
    }

    /**
     * The key joins unit id and interval, e.g. "u" and 3 give "u3". With interval 3 the stored
     * count goes 1→2→3, and the third call sees 3, requests an ad and keeps 3 until an ad is
     * shown. With adInterval below 1 the count never matches, so no ad is requested here.
     */
    private void updateLaunchCount(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = adMobUnitId + adInterval;
        int count = prefs.getInt(key, 1);
        if(count == adInterval){
            if(interstitial != null && !interstitial.isAdLoading()){
                interstitial.requestAd();
            }
        } else {
            count++;
        }
        prefs.edit().putInt(key, count).commit();
    }

    /**
     * Called just before each showAd so the next ad waits a full interval again.
     */
    private void resetLaunchCount(){
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putInt(adMobUnitId + adInterval, 1).commit();
    }

    private void startLoading(boolean showOnLoad){
        this.showOnLoad = showOnLoad;
        // For premium users interstitial stays null, so every later path skips ads and finishes
        // directly.
        if(!Premium.isPurchased()){
            interstitial = new AdManager(activity, adMobUnitId, fbPlacementId);
            interstitial.setCallback(new AdManager.AdCallback() {
                @Override
                public void onAdReady() {}

                @Override
                public void onAdDismissed() {
                    // The callback removes itself, so only the first dismissal after loading
                    // advances the counter here.
                    interstitial.setCallback(null);
                    updateLaunchCount();
                }
            });
            // This counts the current launch; with the default interval of 1 it already requests
            // an ad.
            updateLaunchCount();
            if(showAdAfter){
                showLoadingDialog();
            }
        }
    }

    /**
     * updateCount decides whether the launch counter advances after the callback runs.
     */
    private void showAdThen(@NonNull final OnFinishCallback callback, final boolean updateCount){
        if (!Premium.isPurchased() && interstitial != null) {
            if(interstitial.isAdReady()){
                final AdManager.AdCallback dismissCallback = new AdManager.AdCallback() {
                    @Override
                    public void onAdReady() {}

                    @Override
                    public void onAdDismissed() {
                        callback.onFinish();
                        if(updateCount){
                            updateLaunchCount();
                        }
                    }
                };
                interstitial.setCallback(dismissCallback);
                resetLaunchCount();
                interstitial.showAd();
            } else {
                // No ad is ready, so the caller continues at once and the counter moves toward the
                // next request.
                callback.onFinish();
                if(updateCount){
                    updateLaunchCount();
                }
            }
        } else {
            // Premium or no AdManager: finish without touching the counter.
            callback.onFinish();
        }
    }

    private Activity activity;
    private boolean showAdAfter = false;
    private AdManager interstitial;
    private int dialogStyle = 2;
    private int adInterval = 1;
    private String adMobUnitId = "";
    private String fbPlacementId = "";
    private boolean showOnLoad = false;
    /**
     * Set by showRate; null means the activity is finished at the end.
     */
    private OnFinishCallback callback = null;

    private void showLoadingDialog() {
        final Dialog dialog = DialogFactory.createDialog(activity
                , R.string.app_library_dialog_loading
                , dialogStyle);
        dialog.setCancelable(true);
        // Back cancels the dialog but an outside touch does not. Cancelling only hides it, and the
        // timers below still run and may show the ad.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
        // Dismiss after 3.5 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An exception from dismiss is printed so the ad check below still runs.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(showOnLoad && interstitial != null && interstitial.isAdReady()){
                    resetLaunchCount();
                    interstitial.showAd();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(showOnLoad && interstitial != null && interstitial.isAdReady()){
                                resetLaunchCount();
                                interstitial.showAd();
                            }
                        }
                    }, 1500);
                }
            }
        }, 3500);
    }

    private void showExitDialog() {
        final Dialog dialog = DialogFactory.createDialog(activity
                , R.string.app_library_dialog_exiting
                , dialogStyle);
        dialog.setCancelable(true);
        // An outside touch hides the dialog, but the timer still calls finishOrNotify after 2 s.
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        // Dismiss after 2 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                    // This sits inside the try, so finishing only happens when dismiss returns
                    // normally.
                    finishOrNotify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    private void showExitAd() {
        // Premium is not checked here; showRate only reaches this without a purchase. The new
        // callback replaces any earlier one, so the launch counter is not advanced after this ad.
        if (interstitial != null && interstitial.isAdReady()) {
            interstitial.setCallback(new AdManager.AdCallback() {
                @Override
                public void onAdReady() {}

                @Override
                public void onAdDismissed() {
                    showExitDialog();
                }
            });
            interstitial.showAd();
        } else {
            finishOrNotify();
        }
    }

    /**
     * Show the loaded ads.
     * @param callback called after the user closes the ad, or at once if no ad is shown
     */
    public void showAd(@NonNull final OnFinishCallback callback) {
        // Passing true advances the launch counter once the callback has run, or after it when no
        // ad is shown.
        showAdThen(callback, true);
    }

    public void showRate(boolean showIfNecessary) {
        // A null callback makes the flow finish the activity.
        showRate(showIfNecessary, null);
    }

    /**
     * Show rate dialog and then show exiting dialog and finally call while all is done.
     * @param showIfNecessary show the rate dialog only if the user has not rated yet.
     *                        Flow:
     *                              -> showIfNecessary == true and shouldShowRate == true
     *                                  -> rate dialog is shown
     *                              -> premium == false
     *                                  -> showIfNecessary == false or shouldShowRate == false
     *                                      -> show exit ads
     *                            -> otherwise immediately call the callback or finish the activity
     * @param callback called when all is done; if null the activity is finished
     */
    public void showRate(boolean showIfNecessary, OnFinishCallback callback) {
        this.callback = callback;
        // RateDialog.shouldShowRate is true only after a rating of four or more. The prompt is
        // therefore offered when showIfNecessary is true and no such rating is stored.
        boolean shouldShowRate = showIfNecessary && !RateDialog.shouldShowRate(activity);
        if(!Premium.isPurchased() && interstitial != null){
            // Without a prompt the exit ad is tried; with one, a rating finishes at once and a
            // dismissal goes on to the exit ad.
            if(!shouldShowRate){
                showExitAd();
            } else {
                RateDialog.showRateDialog(activity, new RateCallback() {
                    @Override
                    public void onRated() {
                        finishOrNotify();
                    }

                    @Override
                    public void onDismissed() {
                        showExitAd();
                    }
                });
            }
        } else {
            // Premium or no AdManager: the prompt, if any, is the only step before finishing.
            if(!shouldShowRate) {
                finishOrNotify();
            } else {
                RateDialog.showRateDialog(activity, new RateCallback() {
                    @Override
                    public void onRated() {
                        finishOrNotify();
                    }

                    @Override
                    public void onDismissed() {
                        finishOrNotify();
                    }
                });
            }
        }
    }
}
