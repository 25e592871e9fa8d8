/*
 * Builds the example host under Robolectric against the local FeaturedAppsServer and checks its
 * launch: the badge button as content, the loading dialog, the permission screen, and the rate
 * dialog on back.
 */
package dorbera.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dorbera.library.R;
import dorbera.library.permission.PermissionActivity;
import dorbera.widget.BadgeButton;
import featuredapps.FeaturedAppsServer;
import library.featuredapp.FeaturedAppRepository;
import library.featuredapp.FeaturedAppsTest;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    private FeaturedAppsServer server;

    /**
     * The server and HTTPS proxy must be ready before the activity is built, because the
     * BadgeButton starts fetching featured apps as soon as it exists.
     */
    @Before
    public void setUp() throws Exception {
        server = FeaturedAppsTest.startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        FeaturedAppsTest.stopStandIn(server);
    }

    @Test
    public void exampleHostShowsButtonLoadingDialogPermissionScreenAndRateOnBack() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof BadgeButton);
        // waitFor also idles the main looper, so posted dialog work has run before the latest
        // dialog is read.
        FeaturedAppsTest.waitFor(() -> FeaturedAppRepository.apps.size() == 3);

        assertEquals(activity.getString(R.string.app_library_dialog_loading),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The test app holds no camera permission, so onCreate starts the permission screen for a
        // result.
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.onBackPressed();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rate_app_ratingBar));
    }
}
