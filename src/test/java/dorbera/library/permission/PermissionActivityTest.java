/*
 * Runs PermissionActivity under Robolectric with a set calling activity and answers its permission
 * requests by hand. It checks when the screen asks again, when it gives up, and when it returns to
 * the caller. Camera and record-audio are requested together in every case.
 */
package dorbera.library.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dorbera.library.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * The screen must return to this component once all permissions are held. start sets it before
     * setup because an empty list sends the user back during creation.
     */
    private static final ComponentName CALLER = new ComponentName("dorbera.library", "host.MainActivity");

    private ActivityController<PermissionActivity> start() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class);
        shadowOf(controller.get()).setCallingActivity(CALLER);
        return controller.setup();
    }

    /** Answers the request that the screen started, as the system's permission dialog does. */
    private static Intent answer(PermissionActivity activity, Intent request, int... results) {
        // Delivers RESULT_OK with the names and results under the platform's request-permissions
        // extras, then returns whatever the screen started next, or null.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void asksAgainAfterDenialAndReturnsToCallerOnceGranted() {
        assertFalse(PermissionActivity.hasAllPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS));
        PermissionActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.permission_app_icon).getVisibility());
        // Setup requests both permissions in one call, and the permission_app_icon view is hidden
        // for this host.
        assertTrue(Arrays.equals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Intent request = shadowOf(activity).getNextStartedActivity();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
        // Camera is now granted and record-audio is denied with a rationale allowed, so the screen
        // asks again with the same action and stays open.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        Intent again = answer(activity, request, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(request.getAction(), again.getAction());
        assertFalse(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With both granted, the screen starts an intent for the caller component and finishes.
        Intent back = answer(activity, again, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(CALLER, back.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenADeniedPermissionMayNotBeAskedForAgain() {
        PermissionActivity.hasAllPermissions(RuntimeEnvironment.getApplication(), PERMISSIONS);
        PermissionActivity activity = start().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Only camera may show a rationale, while record-audio is denied without one, so the
        // screen starts nothing and finishes.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        assertNull(answer(activity, request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyListReturnsToCallerAtOnce() {
        // An empty list counts as all granted, so setup goes straight back to the caller without
        // requesting anything.
        assertTrue(PermissionActivity.hasAllPermissions(RuntimeEnvironment.getApplication(), new String[0]));
        PermissionActivity activity = start().get();
        assertEquals(CALLER, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
