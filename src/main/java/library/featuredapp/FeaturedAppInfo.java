package library.featuredapp;

/**
 * One entry of a featured-apps list, as the server's x_metadata gives it.
 */
public class FeaturedAppInfo {
    /** wpcf-app-link-type of an entry whose link is a Play Store package name. */
    public static final String LINK_TYPE_PLAY_STORE = "play-store";
    /** wpcf-app-link-type of an entry whose link is a web address. */
    public static final String LINK_TYPE_URL = "url";

    public final String title;
    public final String link;
    public final String icon;
    public final String description;
    /**
     * "play-store" makes link a package name opened as a Play Store page; any other value opens
     * link as the address itself.
     */
    public final String linkType;

    /**
     * Callers may pass null for fields they never read, as the host's own store link does.
     */
    public FeaturedAppInfo(String title, String link, String icon, String description, String linkType) {
        this.title = title;
        this.link = link;
        this.icon = icon;
        this.description = description;
        this.linkType = linkType;
    }
}
