/*
 * Opens promoted entries and tracks which ones the user has tapped. Tapped ids live in default
 * SharedPreferences as one string joined by ";", written by markClicked and read by isClicked, and
 * matching ignores case. openApp chooses between a store page and a plain web link from the
 * entry's link type. The four URL builders return the feeds the repository downloads, split by app
 * or game and by regular or featured list.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class FeaturedAppHelper {



    /**
     * Returns true when clickId equals, ignoring case, any ";"-separated part of the stored
     * string; e.g. stored "a.one;b.two" with id "B.TWO" gives true, and id "c" gives false.
     */
    static boolean isClicked(Context context, String clickId) {
        // an empty id counts as clicked
        if(!TextUtils.isEmpty(clickId)) {

            String clickedList = PreferenceManager.getDefaultSharedPreferences(context).getString("FeaturedAppsClickedSring", null);
            if(!TextUtils.isEmpty(clickedList)) {
                // a stored package name marks every app as clicked
                if(clickedList.equals(context.getApplicationContext().getPackageName())) {
                    return true;
                }
                String[] clickedArr = clickedList.split(";");
                for(String c : clickedArr) {
                    if(clickId.equalsIgnoreCase(c))
                        return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Appends the id unless a stored part already matches it ignoring case; e.g. "a;b" plus "c"
     * becomes "a;b;c", while "B" leaves it unchanged. When nothing is stored yet, the list starts
     * with the id alone.
     */
    static void markClicked(Context context, String clickId) {

        if(!TextUtils.isEmpty(clickId)) {
            String listKey = "FeaturedAppsClickedSring";

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String clickedList = pref.getString(listKey, null);
            if(clickedList != null) {

                String[] clickedArr = clickedList.split(";");
                for(String c : clickedArr) {
                    if(clickId.equalsIgnoreCase(c))
                        return;
                }
                clickedList += ";" + clickId;
            } else {
                clickedList = clickId;
            }
            // commit persists the change before returning.
            pref.edit().putString(listKey, clickedList).commit();
        }
    }

    public static void openApp(Activity activity, FeaturedAppInfo appInfo) {

        if (appInfo == null)
            return;

        String link = appInfo.link;

        // For the store link type, link holds only the package id, which is appended to the store
        // details address.
        if (FeaturedAppInfo.LINK_TYPE_PLAY_STORE.equals(appInfo.linkType))
            link = "https://play.google.com/store/apps/details?id=" + link;
        else if (FeaturedAppInfo.LINK_TYPE_URL.equals(appInfo.linkType)) {
            // A URL link type is opened as given, and a failure such as no app being able to
            // handle it is ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try {
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
            return;
        }

        try {

            // First tries the store app by pinning its package; if that throws, the same address
            // is sent without a package so any handler can take it. Link types other than the two
            // known ones also reach this path with the link unchanged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
            try {
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The app and game feeds ask for six entries in random order; the two featured feeds set no
     * page size.
     */
    static String appUrl() {
        return "https://featured-apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=app&per_page=6";
    }

    static String gameUrl() {
        return "https://featured-apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=game&per_page=6";
    }

    static String featuredAppUrl() {
        return "https://featured-apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=featured-app";
    }

    static String featuredGameUrl() {
        return "https://featured-apps.example/faqs/wp-json/wp/v2/hot-app?fields=x_metadata&filter[orderby]=rand&filter[hot-type]=featured-game";
    }
}
