/*
 * Drives AdDialogFlow, AdManager, RateDialog and AdHelper on a bare Activity under Robolectric,
 * advancing the main looper by hand to time each step. Ads are read through the flow's private
 * interstitial field. The launch count and network preference are read from the default shared
 * preferences, so each test checks both the dialogs shown and the stored state.
 */
package dorbera.library.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;

import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dorbera.library.R;
import dorbera.library.premium.Premium;
import dorbera.library.rate.RateCallback;
import dorbera.library.rate.RateDialog;

@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {
    private Activity host;
    private SharedPreferences prefs;
    /**
     * Each callback appends here, so tests can check both whether callbacks ran and their order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
        // Every test starts with AdMob tried first unless a stored preference says otherwise, as
        // the fallback tests show.
        AdHelper.initGoogleFirst(host, true);
    }

    @After
    public void tearDown() {
        // Premium is static state, and without this reset a premium test would skip ads in every
        // later test.
        Premium.setPurchasedForTest(false);
    }

    /**
     * Uses unit id "unit", so the launch count sits under "unit" followed by the interval, for
     * example "unit3" for interval 3; showOnLoad decides whether the loading dialog opens at once.
     */
    private AdDialogFlow flow(int interval, boolean showAdAfter, boolean showOnLoad) {
        return new AdDialogFlow.Builder(host).setAdMobUnitId("unit").setFbPlacementId("placement")
                .setAdInterval(interval).setShowAdAfter(showAdAfter).setDialogStyle(2).build(showOnLoad);
    }

    private static AdManager adManager(AdDialogFlow flow) throws Exception {
        // The private interstitial field is null for a premium user, as premiumSkipsEveryAd
        // asserts.
        Field field = AdDialogFlow.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return (AdManager) field.get(flow);
    }

    private static void idle(long millis) {
        // Runs main-looper work due within millis of fake time, so the 3.5 s and 2 s delays pass
        // without real waiting.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private OnFinishCallback finished() {
        return () -> events.add("finished");
    }

    @Test
    public void launchShowsLoadingDialogThenReadyAdAtThreeAndAHalfSeconds() throws Exception {
        // A preset count of 2 becomes 3 on this launch, which reaches interval 2, so an ad is
        // requested at once.
        prefs.edit().putInt("unit2", 2).commit();
        AdDialogFlow flow = flow(2, true, true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(host.getString(R.string.app_library_dialog_loading), message(loading));
        idle(0);
        assertTrue(adManager(flow).isAdReady());
        // At 3.5 s the loading dialog closes and the ready ad is shown, which uses it up.
        idle(3500);
        assertFalse(loading.isShowing());
        assertFalse(adManager(flow).isAdReady());
    }

    @Test
    public void adReadyOnlyAfterLoadingDialogIsShownAtFiveSeconds() throws Exception {
        // Without a preset count this is launch 1 against interval 2, so no ad is requested,
        // though the loading dialog still opens.
        AdDialogFlow flow = flow(2, true, true);
        idle(3500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // no ad is ready: the callback runs at once, and this second launch requests one
        flow.showAd(finished());
        assertEquals(1, events.size());
        idle(0);
        assertTrue(adManager(flow).isAdReady());
        // The ad readied after showAd is shown within the next 1.5 s, by the five-second mark.
        idle(1500);
        assertFalse(adManager(flow).isAdReady());
    }

    @Test
    public void launchCountRequestsAdFromIntervalOnAndResetsBeforeShownAd() throws Exception {
        assertFalse(adManager(flow(3, false, false)).isAdLoading());
        assertFalse(adManager(flow(3, false, false)).isAdLoading());
        AdDialogFlow third = flow(3, false, false);
        // The count reaches 3 only on this third build, matching interval 3, so only this flow
        // starts loading.
        assertTrue(adManager(third).isAdLoading());
        assertEquals(3, prefs.getInt("unit3", 0));
        idle(0);

        third.showAd(finished());
        // Showing the ad resets the count to 1 first, and the callback waits until the ad is done.
        assertEquals(1, prefs.getInt("unit3", 0));
        assertTrue(events.isEmpty());
        // Once the ad ends, the callback runs and the count has moved on to 2.
        idle(0);
        assertEquals(1, events.size());
        assertEquals(2, prefs.getInt("unit3", 0));
    }

    @Test
    public void premiumSkipsEveryAd() throws Exception {
        Premium.setPurchasedForTest(true);
        AdDialogFlow flow = flow(1, true, true);
        // Premium builds no ad manager and opens no loading dialog. showAd then calls back at
        // once, and showRate(false) finishes the host.
        assertNull(adManager(flow));
        assertNull(ShadowDialog.getLatestDialog());
        flow.showAd(finished());
        assertEquals(1, events.size());
        flow.showRate(false);
        assertTrue(host.isFinishing());
    }

    /**
     * Opens the rate dialog through the flow and fails the test if it is not showing.
     */
    private Dialog rateDialog(AdDialogFlow flow, OnFinishCallback callback) {
        flow.showRate(true, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void rateThenExitAdThenExitingDialogThenCallback() {
        // Interval 1 lets the first launch request an ad, which idle(0) makes ready before the
        // rate dialog opens.
        AdDialogFlow flow = flow(1, false, false);
        idle(0);
        // Cancelling the rating leads to the exit ad. After it, an exiting dialog stays 2 s before
        // the callback runs, and because a callback was given the host is not finished.
        rateDialog(flow, finished()).findViewById(R.id.rate_app_cancel).performClick();
        idle(0);
        Dialog exiting = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.app_library_dialog_exiting), message(exiting));
        assertTrue(events.isEmpty());
        idle(2000);
        assertFalse(exiting.isShowing());
        assertEquals(1, events.size());
        assertFalse(host.isFinishing());
    }

    @Test
    public void rateFlowWithoutCallbackFinishesActivity() {
        AdDialogFlow flow = flow(1, false, false);
        idle(0);
        ((RatingBar) rateDialog(flow, null).findViewById(R.id.rate_app_ratingBar)).setRating(5);
        // With a null callback, the five-star rating ends with the host finishing.
        assertTrue(host.isFinishing());

        // a premium user who has rated gets no dialog and no ad: the callback runs at once
        Premium.setPurchasedForTest(true);
        flow.showRate(true, finished());
        assertEquals(1, events.size());
    }

    @Test
    public void rateDialogOpensStoreFromFourStarsOn() {
        RateCallback callback = new RateCallback() {
            @Override
            public void onRated() {
                events.add("rated");
            }

            @Override
            public void onDismissed() {
                events.add("dismissed");
            }
        };
        RateDialog.showRateDialog(host, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For this bare host the dialog's icon view is hidden, the bar has five stars, and its
        // filled layer is tinted with the theme colour.
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_app_icon).getVisibility());
        RatingBar stars = dialog.findViewById(R.id.rate_app_ratingBar);
        assertEquals(5, stars.getNumStars());
        assertEquals(new PorterDuffColorFilter(host.getColor(R.color.app_library_theme_color), PorterDuff.Mode.SRC_ATOP),
                ((LayerDrawable) stars.getProgressDrawable()).getDrawable(2).getColorFilter());
        // Three stars closes the dialog without opening the store and stops the rate prompt from
        // coming back.
        stars.setRating(3);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(RateDialog.shouldShowRate(host));

        RateDialog.showRateDialog(host, callback);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rate_app_ratingBar)).setRating(4);
        // Four stars opens the app's Play Store page in the store app, and afterwards
        // shouldShowRate is true again.
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + host.getPackageName(), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(RateDialog.shouldShowRate(host));
        // The three-star rating reported dismissed, then the four-star one reported rated.
        assertEquals(List.of("dismissed", "rated"), events);
    }

    /**
     * Requests one ad outside any flow. The two idles let a failed first network and the fallback
     * to the other finish, and each ready ad adds "ready".
     */
    private AdManager requested() {
        AdManager ad = new AdManager(host, "unit", "placement");
        ad.setCallback(new AdManager.AdCallback() {
            @Override
            public void onAdDismissed() {}

            @Override
            public void onAdReady() {
                events.add("ready");
            }
        });
        ad.requestAd();
        idle(0);
        idle(0);
        return ad;
    }

    @Test
    public void adMobFirstFallsBackToFacebookAndPrefersItOnlyAfterOtherErrors() {
        // A no-fill from AdMob falls back to Facebook and stores no preference.
        InterstitialAd.failNextLoadForTest(AdRequest.ERROR_CODE_NO_FILL);
        assertTrue(requested().isAdReady());
        assertFalse(prefs.contains("getIsGoogleFirst"));

        // An invalid request also falls back but stores getIsGoogleFirst as false. That stored
        // value then wins over the true passed to initGoogleFirst.
        InterstitialAd.failNextLoadForTest(AdRequest.ERROR_CODE_INVALID_REQUEST);
        assertTrue(requested().isAdReady());
        assertFalse(prefs.getBoolean("getIsGoogleFirst", true));
        AdHelper.initGoogleFirst(host, true);
        assertFalse(AdHelper.isGoogleFirst());
    }

    @Test
    public void facebookFirstFallsBackToAdMob() {
        // With Facebook first, no-fill error 1001 falls back to AdMob, and even 5 s later nothing
        // is stored.
        AdHelper.initGoogleFirst(host, false);
        com.facebook.ads.InterstitialAd.failNextLoadForTest(new AdError(1001, "No fill"));
        AdManager ad = requested();
        assertTrue(ad.isAdReady());
        idle(5000);
        assertFalse(prefs.contains("getIsGoogleFirst"));

        // a timeout prefers AdMob from the next start and loads nothing until the 5 s check
        com.facebook.ads.InterstitialAd.failNextLoadForTest(new AdError(1000, "Connection timed out"));
        ad = requested();
        assertFalse(ad.isAdReady() || ad.isAdLoading());
        assertTrue(prefs.getBoolean("getIsGoogleFirst", false));
        idle(5000);
        assertTrue(ad.isAdReady());
        assertEquals(List.of("ready", "ready"), events);
    }
}
