/*
 * Sends the user to a screen that asks for a set of runtime permissions, and returns to the
 * calling activity once all of them are granted. The static hasAllPermissions both checks a list
 * and stores it in requiredPermissions, which onCreate then checks and requests. So callers must
 * pass the list through hasAllPermissions before starting this activity. On a denial, the result
 * callback asks again or closes the screen.
 */
package dorbera.library.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import dorbera.library.R;
import dorbera.util.Utils;

public class PermissionActivity extends Activity {
    private static final int MY_PERMISSIONS_REQUEST = 1111;

    /**
     * Shared by every instance and written only by hasAllPermissions; the empty default makes the
     * check in onCreate pass at once.
     */
    private static String[] requiredPermissions = {};

    /**
     * Starts the activity that launched this one for a result, through an explicit component
     * intent, and then closes this screen.
     */
    private void returnToCaller() {
        Intent intent = new Intent();
        intent.setComponent(getCallingActivity());
        startActivity(intent);
        finish();
    }

    /**
     * ANDs the grant state of each permission, so one missing grant gives false; an empty array
     * skips the loop and gives true.
     */
    public static boolean hasAllPermissions(Context context, @NonNull String[] permissions) {
        PermissionActivity.requiredPermissions = permissions;

        boolean hasAllPermission = true;
        for (String permission : permissions) {
            hasAllPermission = hasAllPermission
                    && ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return hasAllPermission;
    }

    private void requestRequiredPermissions() {
        ActivityCompat.requestPermissions(this, requiredPermissions, MY_PERMISSIONS_REQUEST);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Utils.setupActivity(this);

        setContentView(R.layout.permission_activity);

        /**
         * If we already have permission, we return control back to caller.
         */
        if (hasAllPermissions(this, requiredPermissions)) {
            returnToCaller();
        } else {
            // The system dialog's answer arrives later in onRequestPermissionsResult, tagged with
            // MY_PERMISSIONS_REQUEST.
            requestRequiredPermissions();
        }

        // This runs on both branches, because finish() in returnToCaller does not end onCreate
        // early.
        ImageView iconImageView = findViewById(R.id.permission_app_icon);
        Bitmap   appIcon        = Utils.getAppIcon(this);
        if (appIcon != null) {
            iconImageView.setImageBitmap(appIcon);
            iconImageView.setVisibility(View.VISIBLE);
        } else {
            iconImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // an empty result counts as granted and returns to the caller
                boolean granted = true;

                for (int result : grantResults) {
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                }

                if (!granted) {
                    // On a denial the same set is requested again, so the screen stays open until
                    // everything is granted; once a denied permission may not be asked for again
                    // (the system would deny it at once), the screen closes instead.
                    for (int i = 0; i < grantResults.length; i++) {
                        // permissions[i] and grantResults[i] describe the same permission, so the
                        // rationale check looks at the one that was denied.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            finish();
                            return;
                        }
                    }
                    requestRequiredPermissions();
                    return;
                }

                returnToCaller();
                break;
            }
            default: {
                // do nothing
            }
        }
    }
}
