package dorbera.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class DialogFactory {

    /**
     * A progress dialog showing the message; style is its theme, as AlertDialog's numbered
     * theme constants take it.
     */
    public static Dialog createDialog(Activity activity, int messageRes, int style) {
        ProgressDialog dialog = new ProgressDialog(activity, style);
        // Indeterminate: a spinner with no percentage, since the wait has no known length.
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getString(messageRes));
        return dialog;
    }
}
