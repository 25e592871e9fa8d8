/*
 * Shows a star-rating dialog and stores "isNeedToShowRate" in default SharedPreferences after a
 * rating of four or more. AdDialogFlow reads this through shouldShowRate to skip the prompt. A
 * high rating opens the store, sets the flag and reports onRated. A lower rating, the cancel
 * button or a missing window reports onDismissed, and each path dismisses the dialog.
 * showRateDialog is the public entry and always passes adaptive as true.
 */
package dorbera.library.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;

import dorbera.util.LibraryUtils;
import dorbera.library.R;

public class RateDialog {

    private static void showDialog(Activity activity, boolean adaptive, final RateCallback callback) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Not cancelable, so the dialog only closes through the cancel button or a rating, each of
        // which reports to the callback.
        dialog.setCancelable(false);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setContentView(R.layout.rate_app_layout);

            ImageView iconView = dialogWindow.findViewById(R.id.rate_app_icon);
            Bitmap bitmap = LibraryUtils.getAppIcon(activity);
            // Without an app icon bitmap the image view is removed from the layout instead of left
            // empty.
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }


            dialogWindow.findViewById(R.id.rate_app_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onDismissed();
                    }
                    dialog.dismiss();
                }
            });

            RatingBar ratingBar = dialogWindow.findViewById(R.id.rate_app_ratingBar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Reads the bar's current rating and ignores fromUser, so any change counts.
                    // For example, 4 opens the store and 3.5 reports onDismissed.
                    if (ratingBar.getRating() >= 4) {
                        LibraryUtils.openStore(activity);

                        // The flag is written only on this high-rating path, so a dismissal leaves
                        // the prompt eligible next time.
                        if (adaptive) {
                            setNeedToShowRate(activity, true);
                        }

                        if (callback != null) {
                            callback.onRated();
                        }
                    } else if (callback != null) {
                        callback.onDismissed();
                    }
                    dialog.dismiss();
                }
            });

            @ColorInt final int colorAccent = LibraryUtils.resolveColor(activity, R.color.app_library_theme_color);
            // Above KitKat the progress drawable is cast to a LayerDrawable and its three layers
            // are tinted separately. Older versions get one tint for the whole drawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP); // Filled stars
                stars.getDrawable(1).setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP); // Secondary progress (none used)
                stars.getDrawable(0).setColorFilter(
                        ContextCompat.getColor(activity, R.color.featured_app_item_pressed)
                        , PorterDuff.Mode.SRC_ATOP); // Background/Empty stars
            } else {
                DrawableCompat.setTint(ratingBar.getProgressDrawable(), colorAccent); // Filled stars
            }
        } else {
            // Without a window no content can be shown, so the caller's flow continues as if the
            // user dismissed the dialog.
            if (callback != null) {
                callback.onDismissed();
            }

            dialog.dismiss();
        }
    }

    public static void showRateDialog(Activity activity, RateCallback callback) {
        showDialog(activity, true, callback);
    }

    /**
     * Returns false until a rating of four or more has stored the flag.
     */
    public static boolean shouldShowRate(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("isNeedToShowRate", false);
    }

    private static void setNeedToShowRate(Activity activity, boolean needToShowRate) {
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit().putBoolean("isNeedToShowRate", needToShowRate).commit();
    }
}
