/*
 * Holds the promoted-app list in a static field shared by the activity, its loader thread and
 * countUnclicked. Each loader downloads a feed chosen by appMode, parses it, and either returns
 * the result or stores it in apps. Code here replaces the field rather than changing its contents,
 * so a list already handed to an adapter keeps its old entries.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorbera.common.VersionUtils;

public class FeaturedAppRepository {
    public static ArrayList<FeaturedAppInfo> apps = new ArrayList<FeaturedAppInfo>();
    /**
     * true selects the app feeds and base address, false the game ones; it is read on every
     * download, so it must be set before the loaders run.
     */
    private static boolean appMode = true;

    /**
     * Counts entries whose link is not yet recorded as clicked; entries with an empty link count
     * as clicked and are left out.
     */
    public static int countUnclicked(Context context) {
        int count = 0;
        for (FeaturedAppInfo info : apps) {
            if (!FeaturedAppHelper.isClicked(context, info.link)) {
                count++;
            }
        }
        return count;
    }

    static void loadApps() {
        String url = appMode ? FeaturedAppHelper.featuredAppUrl() : FeaturedAppHelper.featuredGameUrl();
        apps = parseApps(download(url));
    }

    /**
     * Stable partition: untapped entries keep their order and come before tapped ones, e.g. [A
     * tapped, B, C tapped, D] becomes [B, D, A, C].
     */
    static void sortUnclickedFirst(Activity activity) {

        if (apps == null || apps.size() <= 0)
            return;

        ArrayList<FeaturedAppInfo> clicked = new ArrayList<FeaturedAppInfo>();
        ArrayList<FeaturedAppInfo> unclickedFirst = new ArrayList<FeaturedAppInfo>();

        for (FeaturedAppInfo info : apps) {
            if (FeaturedAppHelper.isClicked(activity, info.link)) {
                clicked.add(info);
            } else {
                unclickedFirst.add(info);
            }
        }

        unclickedFirst.addAll(clicked);

        apps = unclickedFirst;
    }

    public static void setAppsFromJson(String json) {
        apps = parseApps(json);
    }

    public static void setAppMode(boolean isApp) {
        appMode = isApp;
    }

    private static String download(String url) {
        return VersionUtils.downloadString(url);
    }

    public static String getBaseUrl() {
        return appMode ? "https://featured-apps.example/featuredapp/app" : "https://featured-apps.example/featuredapp/game";
    }

    /**
     * Downloads the same featured feed as loadApps but returns the raw text, which setAppsFromJson
     * can later parse into apps.
     */
    public static String fetchJson() {
        String jsonLink = appMode ? FeaturedAppHelper.featuredAppUrl() : FeaturedAppHelper.featuredGameUrl();

        return download(jsonLink);

    }

    static ArrayList<FeaturedAppInfo> fetchAppList() {
        String appsLink = appMode ? FeaturedAppHelper.appUrl() : FeaturedAppHelper.gameUrl();
        return parseApps(download(appsLink));
    }

    /**
     * Expects a JSON array whose elements each hold an x_metadata object with five string fields,
     * read in a fixed order for the FeaturedAppInfo constructor. Null or empty input gives an
     * empty list.
     */
    private static ArrayList<FeaturedAppInfo> parseApps(String json) {
        ArrayList<FeaturedAppInfo> apps = new ArrayList<FeaturedAppInfo>();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject appJson = ((JSONObject) jsonArray.get(i)).getJSONObject("x_metadata");
                    apps.add(new FeaturedAppInfo(appJson.getString("wpcf-app-title"), appJson.getString("wpcf-app-link-text"),
                            appJson.getString("wpcf-app-icon"), appJson.getString("wpcf-app-info"),
                            appJson.getString("wpcf-app-link-type")));
                }
            } catch (JSONException e) {
                // A parse error stops the loop but keeps the entries already added; e.g. if the
                // third element lacks a field, the result holds two entries.
                e.printStackTrace();
            }
        }
        return apps;
    }

}
