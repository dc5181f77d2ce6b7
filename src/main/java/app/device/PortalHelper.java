package app.device;

import android.view.View;
import android.webkit.WebView;

/**
 * Keeps the portal full screen: the system bars hidden through the window's decor view and the
 * portal's WebView focused.
 */
public class PortalHelper {
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final WebView webView;
    private final View decorView;

    public PortalHelper(WebView webView, View decorView) {
        this.webView = webView;
        this.decorView = decorView;
    }

    public void onResume() {
        decorView.setSystemUiVisibility(FULL_SCREEN_FLAGS);
        webView.requestFocus();
    }
}
