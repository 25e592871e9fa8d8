package dorbera.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionUtils {

    /**
     * Opens a GET request; the caller reads and disconnects it.
     * @return the connection, or null when the answer is not 200
     */
    static HttpURLConnection open(String url) throws Exception {
        // A 10 s limit on connecting and on each read, so a stalled server ends in an exception,
        // which callers turn into null.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request; anything but 200, including a redirect, disconnects
        // here.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection;
    }

    /**
     * @return the response body as UTF-8 text, or null when the request fails
     */
    public static String downloadString(String url) {
        try {
            HttpURLConnection connection = open(url);
            if (connection == null) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded only once all have arrived, so a character split across
                // two reads stays whole.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
