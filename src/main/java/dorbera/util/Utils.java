package dorbera.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Window;

public class Utils {

    /**
     * Call before setContentView: the library's screens draw their own header, so the window
     * gets no title bar.
     */
    public static void setupActivity(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * @return the host app's launcher icon, or null when it has none
     */
    public static Bitmap getAppIcon(Activity activity) {
        // 0 means the manifest names no icon resource.
        if (activity.getApplicationInfo().icon == 0) {
            return null;
        }
        Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
        // A bitmap icon is returned as it is; any other drawable is drawn into a square bitmap.
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // The intrinsic width is -1 for a drawable with no size, and createBitmap rejects sizes
        // below 1, so such an icon gives a 1x1 bitmap.
        int size = Math.max(1, icon.getIntrinsicWidth());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        // The theme is passed so that theme attributes in the drawable resolve.
        return context.getResources().getDrawable(drawableRes, context.getTheme());
    }
}
