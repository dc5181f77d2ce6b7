package app.device;

import android.net.Uri;

/**
 * Splits the portal URL into the parts WebViewWrapper keeps: its host and its path.
 */
public final class PortalUrls {

    private PortalUrls() {
    }

    /**
     * "https://webtv.example/home/index.html" gives "webtv.example"; a URL without a host gives null.
     */
    public static String getHost(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /**
     * "https://webtv.example/home/index.html" gives "/home/index.html"; no path gives "".
     */
    public static String getPath(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        return path == null ? "" : path;
    }
}
