/*
 * Static wrappers that give library screens the host app's icon and colours through Utils, and
 * open the host's own Play Store listing.
 */
package dorbera.util;

import android.app.Activity;
import android.graphics.Bitmap;

import library.featuredapp.FeaturedAppHelper;
import library.featuredapp.FeaturedAppInfo;

public class LibraryUtils {

    public static Bitmap getAppIcon(Activity activity) {
        return Utils.getAppIcon(activity);
    }

    public static int resolveColor(Activity activity, int colorRes) {
        return Utils.getColor(activity, colorRes);
    }

    /**
     * Opens the host app's own store page.
     */
    public static void openStore(Activity activity) {
        // Only the package name and link type are filled in, because openApp builds the store page
        // from the link.
        FeaturedAppHelper.openApp(activity, new FeaturedAppInfo(null, activity.getPackageName(), null, null,
                FeaturedAppInfo.LINK_TYPE_PLAY_STORE));
    }
}
