package app.theme;

/**
 * Plain holder. The constructor takes url before title, unlike the field order.
 */
public class Target {

    public String title;
    public String url;
    public boolean enabled;
    public int limit;

    public Target(String url, String title, boolean enabled, int limit) {
        this.title = title;
        this.url = url;
        this.enabled = enabled;
        this.limit = limit;
    }
}
