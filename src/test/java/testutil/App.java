package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;

/** Starts the app as Android does and reaches what the page sees. */
public final class App {
    private App() {
    }

    /** The manifest's content provider, then MainActivity through onCreate and onResume. */
    public static ActivityController<MainActivity> start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "skat.webtvapp.rconsulting.bg.mobiletv.firebaseinitprovider");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    public static ShadowWebView web(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** The page finishes loading: the splash goes and the page gets events from now on. */
    public static void finishPage(MainActivity activity) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://webtv.example");
        idle();
    }
}
