/*
 * Shows a BadgeButton as the whole content view and builds an AdDialogFlow on create. It opens
 * PermissionActivity when the camera permission is missing and sends the back key to the flow's
 * rate dialog. The flow is kept in a field so that onBackPressed uses the instance onCreate built.
 */
package dorbera.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dorbera.library.ads.AdDialogFlow;
import dorbera.library.permission.PermissionActivity;
import dorbera.widget.BadgeButton;

/**
 * A host app's activity using the library: the featured-apps button, an interstitial on launch,
 * the permission screen, and the rate and exit flow on back.
 */
public class HostActivity extends Activity {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    private AdDialogFlow adFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BadgeButton featuredApps = new BadgeButton(this);
        featuredApps.setText("More apps");
        setContentView(featuredApps);

        // build(true) opens the loading dialog at once. With interval 3 an ad is requested only
        // from the third counted launch, as AdFlowTest traces for the same builder.
        adFlow = new AdDialogFlow.Builder(this)
                .setAdMobUnitId("your-admob-interstitial-unit-id")
                .setFbPlacementId("your-facebook-placement-id")
                .setAdInterval(3)
                .setShowAdAfter(true)
                .build(true);

        if (!PermissionActivity.hasAllPermissions(this, PERMISSIONS)) {
            startActivityForResult(new Intent(this, PermissionActivity.class), 1);
        }
    }

    @Override
    public void onBackPressed() {
        adFlow.showRate(true);
    }
}
