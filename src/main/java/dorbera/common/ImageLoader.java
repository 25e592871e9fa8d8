package dorbera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorbera.library.R;

/**
 * Loads images off the main thread, keeping each as a file in the cache folder so that a later
 * call for the same url reads the file.
 */
public class ImageLoader {
    /**
     * Two threads shared by every loader, so at most two downloads run at once.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param useExternalCache keep the files in the app's external cache rather than its own
     * @param cacheDirName the folder within that cache
     */
    public ImageLoader(Context context, boolean useExternalCache, String cacheDirName) {
        File cache = useExternalCache ? context.getExternalCacheDir() : context.getCacheDir();
        cacheDir = new File(cache, cacheDirName);
    }

    /**
     * Shows the placeholder, then the image once loaded, unless the view was handed another url
     * meanwhile (a recycled list row).
     */
    public void displayImage(final String url, final ImageView imageView) {
        // The tag is set before the load starts, so the posted result can tell whether the view
        // still wants this url.
        imageView.setTag(url);
        imageView.setImageResource(R.drawable.featured_app_placeholder);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load returns null and leaves the placeholder in place.
                        if (bitmap != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        try {
            // Encoding the url turns slashes and colons into escapes, so each url maps to one flat
            // file name.
            File file = new File(cacheDir, URLEncoder.encode(url, "UTF-8"));
            if (!file.exists()) {
                HttpURLConnection connection = VersionUtils.open(url);
                if (connection == null) {
                    return null;
                }
                cacheDir.mkdirs();
                // The body is written to a .part file first and renamed once complete, so an
                // interrupted download never sits under the name that a later call decodes.
                File part = new File(cacheDir, file.getName() + ".part");
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    connection.disconnect();
                }
                part.renameTo(file);
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            return null;
        }
    }
}
