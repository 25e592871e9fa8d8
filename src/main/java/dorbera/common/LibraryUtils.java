package dorbera.common;

import android.app.Activity;

import dorbera.util.Utils;

/**
 * Host-facing entry point; the work is done in dorbera.util.Utils.
 */
public class LibraryUtils {

    /**
     * Prepares the window of a library screen; call before setContentView.
     */
    public static void init(Activity activity) {
        Utils.setupActivity(activity);
    }
}
