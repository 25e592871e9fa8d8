/*
 * Tests the featured-apps code end to end against a local FeaturedAppsServer: the BadgeButton's
 * count, icon timer and cached list, the FeaturedAppActivity grid and list, opening links, the
 * clicked list and JSON parsing. startStandIn, stopStandIn and waitFor are public static so
 * HostActivityTest shares the same setup and waits. FeaturedAppRepository.apps is static, so it is
 * emptied before each test.
 */
package library.featuredapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import dorbera.library.R;
import dorbera.widget.BadgeButton;
import featuredapps.FeaturedAppsServer;

@RunWith(RobolectricTestRunner.class)
public class FeaturedAppsTest {
    private FeaturedAppsServer server;
    private Activity host;
    private SharedPreferences prefs;

    /** Starts the server stand-in and points the JVM's HTTPS at it, trusting its certificate. */
    public static FeaturedAppsServer startStandIn() throws Exception {
        // Port 0 lets the server take any free port, read back through port(). Entries come from
        // the TSV file and icons from the library's drawable folder.
        FeaturedAppsServer server = new FeaturedAppsServer(0, Paths.get("stubs/server/featuredapps/featured-apps.tsv"),
                Paths.get("src/main/res/drawable"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        // Replacing the static list drops apps that an earlier test loaded.
        FeaturedAppRepository.apps = new ArrayList<>();
        return server;
    }

    /** Waits for the library's background loads to end, so that none goes out unproxied. */
    public static void stopStandIn(FeaturedAppsServer server) throws Exception {
        // Polls until no thread but this one has a frame in a dorbera or library class, and only
        // then removes the proxy.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().matches("(dorbera|library)\\..*"))));
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms, about 10 s. Each round runs pending main-looper work
        // so posted UI updates land, and the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        server = startStandIn();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
    }

    @After
    public void tearDown() throws Exception {
        stopStandIn(server);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The badge shows "N" or the count at random, so it is recounted until the count shows. */
    private static boolean badgeShows(BadgeButton button, int count) throws Exception {
        Object badge = field(button, "badge");
        // Up to forty focus changes re-roll the badge. A hidden badge counts as zero, and a count
        // that never shows fails.
        for (int i = 0; i < 40; i++) {
            button.onWindowFocusChanged(true);
            if (!(Boolean) field(badge, "visible")) {
                return count == 0;
            }
            if (String.valueOf(count).equals(field(badge, "text"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void badgeCountsUnclickedAppsFromServerAndOpensScreen() throws Exception {
        BadgeButton button = new BadgeButton(host);
        host.setContentView(button);
        // The server lists three apps, none clicked yet, so the badge must reach 3.
        waitFor(() -> FeaturedAppRepository.apps.size() == 3);
        assertTrue(badgeShows(button, 3));

        // Marking one app clicked drops the count to 2, and marking all of them hides the badge.
        FeaturedAppHelper.markClicked(host, FeaturedAppRepository.apps.get(0).link);
        assertTrue(badgeShows(button, 2));
        for (FeaturedAppInfo app : FeaturedAppRepository.apps) {
            FeaturedAppHelper.markClicked(host, app.link);
        }
        assertTrue(badgeShows(button, 0));

        button.performClick();
        assertEquals(FeaturedAppActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeIconTimerStopsWhileDetachedAndStartsAgainOnAttach() {
        BadgeButton button = new BadgeButton(host);
        host.setContentView(button);
        // Focus starts the icon timer, and within 5 s the top compound drawable is replaced.
        button.onWindowFocusChanged(true);
        Drawable icon = button.getCompoundDrawables()[1];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(icon, button.getCompoundDrawables()[1]);

        // Replacing the content view detaches the button, and 10 s pass with the same icon, so the
        // timer has stopped.
        host.setContentView(new View(host));
        icon = button.getCompoundDrawables()[1];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(icon, button.getCompoundDrawables()[1]);

        // Reattaching and refocusing makes the icon change again within 5 s.
        host.setContentView(button);
        button.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(icon, button.getCompoundDrawables()[1]);
    }

    @Test
    public void badgeRefetchesOnlyWhenServerVersionIsNewer() throws Exception {
        String cached = "[{\"x_metadata\":{\"wpcf-app-title\":\"Cached\",\"wpcf-app-link-text\":\"c\","
                + "\"wpcf-app-icon\":\"\",\"wpcf-app-info\":\"\",\"wpcf-app-link-type\":\"url\"}}]";
        String key = FeaturedAppRepository.getBaseUrl();
        // The cache holds one entry and version 3 is stored under the base-url key. The server's
        // version is not newer, so the cached entry is used.
        prefs.edit().putString("sp_last_featured_app_json_data", cached).putInt(key, 3).commit();
        new BadgeButton(host);
        waitFor(() -> FeaturedAppRepository.apps.size() > 0);
        assertEquals("Cached", FeaturedAppRepository.apps.get(0).title);

        FeaturedAppRepository.apps = new ArrayList<>();
        // Lowering the stored version to 2 makes the server's newer, so the list is refetched:
        // three apps, version 3 stored, and the cached body replaced.
        prefs.edit().putInt(key, 2).commit();
        new BadgeButton(host);
        waitFor(() -> FeaturedAppRepository.apps.size() > 0);
        assertEquals(3, FeaturedAppRepository.apps.size());
        assertEquals(3, prefs.getInt(key, 0));
        assertFalse(cached.equals(prefs.getString("sp_last_featured_app_json_data", cached)));
    }

    @Test
    public void screenShowsGridAndListFromServerAndOpensTappedApps() throws Exception {
        FeaturedAppActivity activity = Robolectric.buildActivity(FeaturedAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.featured_app_list_view);
        ViewGroup grid = activity.findViewById(R.id.hgv);
        // Waiting for the grid's three items and the list's rows covers the background fetch and
        // layout.
        waitFor(() -> grid.getChildCount() == 3 && list.getAdapter().getCount() == 1 + 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.featured_app_content_layout).getVisibility());

        View item = grid.getChildAt(0);
        FeaturedAppInfo first = FeaturedAppRepository.apps.get(0);
        assertEquals(first.title, ((TextView) item.findViewById(R.id.featured_app_gird_title)).getText().toString());
        // An unclicked app shows its new marker. Tapping it opens the app, and the marker goes
        // once the grid rebinds.
        assertEquals(View.VISIBLE, item.findViewById(R.id.topapps_gird_item_new).getVisibility());
        item.performClick();
        assertOpened(activity, first);
        waitFor(() -> grid.getChildAt(0).findViewById(R.id.topapps_gird_item_new).getVisibility() == View.GONE);

        FeaturedAppInfo listed = (FeaturedAppInfo) list.getAdapter().getItem(1);
        // Adapter position 1 holds a FeaturedAppInfo, and tapping it opens that app the same way.
        list.performItemClick(null, 1, 1);
        assertOpened(activity, listed);

        View row = list.getAdapter().getView(1, null, list);
        assertEquals(listed.description, ((TextView) row.findViewById(R.id.featured_app_description)).getText().toString());
        ImageView icon = row.findViewById(R.id.featured_app_icon);
        Drawable placeholder = icon.getDrawable();
        // ImageLoader shows the placeholder first and swaps in the downloaded icon from a
        // background thread, so the drawable changes only after a wait.
        waitFor(() -> icon.getDrawable() != placeholder);

        activity.findViewById(R.id.featured_app_back).performClick();
        assertTrue(activity.isFinishing());
    }

    private static void assertOpened(Activity activity, FeaturedAppInfo app) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Play Store entries must open the store page in the com.android.vending package, while
        // other link types open the link itself with no package.
        boolean store = FeaturedAppInfo.LINK_TYPE_PLAY_STORE.equals(app.linkType);
        assertEquals(store ? "https://play.google.com/store/apps/details?id=" + app.link : app.link,
                intent.getDataString());
        assertEquals(store ? "com.android.vending" : null, intent.getPackage());
    }

    @Test
    public void openAppFollowsLinkTypeAndFallsBackWithoutStoreApp() {
        FeaturedAppInfo store = new FeaturedAppInfo("S", "com.example.s", "", "", FeaturedAppInfo.LINK_TYPE_PLAY_STORE);
        FeaturedAppHelper.openApp(host, store);
        assertOpened(host, store);
        FeaturedAppInfo url = new FeaturedAppInfo("U", "https://example.org/u", "", "", FeaturedAppInfo.LINK_TYPE_URL);
        FeaturedAppHelper.openApp(host, url);
        assertOpened(host, url);

        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.s"));
        // With activity checking on and only the browser intent resolvable, no store app is found,
        // so openApp falls back to the same store URL without a package.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        shadowOf(host.getApplication()).checkActivities(true);
        FeaturedAppHelper.openApp(host, store);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(browser.getData(), intent.getData());
        assertNull(intent.getPackage());
    }

    @Test
    public void clickedListCountsEmptyIdsAsClickedAndStoresEachIdOnce() {
        // An empty id counts as clicked and is never stored. Ids compare without case, so "A" adds
        // nothing after "a", which leaves "a;b".
        assertTrue(FeaturedAppHelper.isClicked(host, ""));
        assertFalse(FeaturedAppHelper.isClicked(host, "a"));
        FeaturedAppHelper.markClicked(host, "a");
        FeaturedAppHelper.markClicked(host, "A");
        FeaturedAppHelper.markClicked(host, "");
        FeaturedAppHelper.markClicked(host, "b");
        assertEquals("a;b", prefs.getString("FeaturedAppsClickedSring", null));
        assertTrue(FeaturedAppHelper.isClicked(host, "A"));
    }

    @Test
    public void sortPutsUnclickedAppsFirstInTheirOrder() {
        FeaturedAppInfo a = new FeaturedAppInfo("a", "a", "", "", "url");
        FeaturedAppInfo b = new FeaturedAppInfo("b", "b", "", "", "url");
        FeaturedAppInfo c = new FeaturedAppInfo("c", "c", "", "", "url");
        FeaturedAppRepository.apps = new ArrayList<>(Arrays.asList(a, b, c));
        // The clicked app a moves to the end while b and c keep their order.
        FeaturedAppHelper.markClicked(host, "a");
        FeaturedAppRepository.sortUnclickedFirst(host);
        assertEquals(Arrays.asList(b, c, a), FeaturedAppRepository.apps);
    }

    @Test
    public void brokenBodyGivesNoApps() {
        // An entry without a link, a body that is not JSON, and null each leave the list empty
        // rather than throwing.
        FeaturedAppRepository.setAppsFromJson("[{\"x_metadata\":{\"wpcf-app-title\":\"no link\"}}]");
        assertTrue(FeaturedAppRepository.apps.isEmpty());
        FeaturedAppRepository.setAppsFromJson("<html>");
        assertTrue(FeaturedAppRepository.apps.isEmpty());
        FeaturedAppRepository.setAppsFromJson(null);
        assertTrue(FeaturedAppRepository.apps.isEmpty());
    }
}
