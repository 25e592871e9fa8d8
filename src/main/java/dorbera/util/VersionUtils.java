package dorbera.util;

public class VersionUtils {

    /**
     * @return the version published at url as text, or null when it can't be read
     */
    public static String getVersion(String url) {
        String version = dorbera.common.VersionUtils.downloadString(url);
        // trim drops surrounding whitespace, so "3\n" reads as "3".
        return version == null ? null : version.trim();
    }
}
