/*
 * Holds static ad settings that AdManager reads: test device registration and whether AdMob is
 * tried before Facebook. Below Honeycomb googleFirst is always true; otherwise initGoogleFirst
 * loads it from the "getIsGoogleFirst" preference that AdManager writes, using isFirst when unset.
 */
package dorbera.library.ads;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdRequest;

public class AdHelper {

    private static boolean testMode = false;
    private static boolean googleFirst = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Does nothing unless testMode is set; then the same device ids are registered with both the
     * AdMob request and Facebook's AdSettings.
     */
    static void addTestDevices(AdRequest.Builder builder){
        if(testMode){
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("9921EE7F453B2C9B978578DD0CEAED23")
                    .addTestDevice("B116F664D0EB57936486D065358476CF")
                    .addTestDevice("6E3E0AD6C5C4750B544CBC42BCFE295B")
                    .addTestDevice("9f2fd90dc8ae9f1c67cf12bcd62bb8da");
            AdSettings.addTestDevice("9921EE7F453B2C9B978578DD0CEAED23");
            AdSettings.addTestDevice("B116F664D0EB57936486D065358476CF");
            AdSettings.addTestDevice("6E3E0AD6C5C4750B544CBC42BCFE295B");
            AdSettings.addTestDevice("9f2fd90dc8ae9f1c67cf12bcd62bb8da");
        }
    }

    /**
     * isGoogleFirst only returns this cached value, so a preference saved by AdManager takes
     * effect at the next call here.
     */
    public static void initGoogleFirst(Context context, boolean isFirst) {
        googleFirst = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("getIsGoogleFirst", isFirst);
    }

    static boolean isGoogleFirst() {
        return googleFirst;
    }
}
