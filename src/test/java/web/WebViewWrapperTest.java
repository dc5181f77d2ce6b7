/*
 * Checks the WebViewClient and WebChromeClient that MainActivity installs, by calling their
 * callbacks directly. Link handling decides which URLs stay in the WebView and which start another
 * activity, including settings, launcher and app-launch links. Load, redirect-loop and SSL errors
 * decide between showing a dialog and clearing the WebView's state. Geolocation prompts,
 * full-screen video and the resume behaviour are checked too. A fresh activity is started before
 * each test, and its WebView and client are kept in fields.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.webkit.WebViewProvider.ViewDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;
import testutil.App;

@RunWith(RobolectricTestRunner.class)
public class WebViewWrapperTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startApp() {
        controller = App.start();
        activity = controller.get();
        webView = App.webView(activity);
        client = App.web(activity).getWebViewClient();
    }

    @Test
    public void portalLinksStayInTheWebViewOthersOpenInAnotherApp() {
        // A false result means the WebView loads the URL itself; this holds for the portal host, a
        // subdomain of it and portal.example.
        for (String url : new String[] {"https://webtv.example/tv", "https://cdn.webtv.example/a",
                "https://portal.example/b"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        // These URLs return true and are sent out: a portal URL under /go/, a host that only ends
        // with the portal's name, and a mailto link.
        for (String url : new String[] {"https://webtv.example/go/media.example/speedtest",
                "https://notwebtv.example/x", "mailto:info@webtv.example"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            // getNextStartedActivity removes the intent it returns, so each pass reads only its
            // own.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void locationIsGrantedToThePortalOnly() {
        WebChromeClient chrome = App.web(activity).getWebChromeClient();
        StringBuilder answers = new StringBuilder();
        for (String origin : new String[] {"https://webtv.example/", "https://ads.example/"}) {
            // The callback records each origin and answer in call order.
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.append(o + " " + allow + " "));
        }
        assertEquals("https://webtv.example/ true https://ads.example/ false ", answers.toString());
    }

    @Test
    public void settingsAndLauncherLinks() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://com.android.settings"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, "app://launcher"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void launchappLinkMovesBackThenLaunchesThePackage() {
        Application app = activity.getApplication();
        ComponentName main = new ComponentName("a.package", "a.package.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers an activity with a MAIN/LAUNCHER filter, so the package manager can find a
        // launch intent for a.package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(client.shouldOverrideUrlLoading(webView, "launchapp://a.package"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // Right after the link, only the move to the back has happened; peek leaves the queue
        // unchanged.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // After 200 ms of main-looper time the launch has run, and a broadcast names the started
        // package in runPackage.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "bg.brasano.rc.tv.EXTRA_PACKAGE_STARTED".equals(i.getAction())
                        && "a.package".equals(i.getStringExtra("runPackage"))));
    }

    @Test
    public void loadErrorShowsTheDialogUntilAnotherPageFinishes() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", "https://webtv.example/a");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_error_msg), shadowOf(dialog).getTitle());
        // The message carries -2, the numeric code of ERROR_HOST_LOOKUP.
        assertEquals("WebClient received host lookup error with code[-2]. Try again later.",
                shadowOf(dialog).getMessage());

        // A second error with an unknown code closes the first dialog and opens a new one with the
        // error's description.
        client.onReceivedError(webView, -100, "net::ERR_X", "https://webtv.example/a");
        assertFalse(dialog.isShowing());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(" net::ERR_X error "));

        // Finishing the URL that failed keeps the dialog open; only a different URL closes it.
        client.onPageFinished(webView, "https://webtv.example/a");
        assertTrue(dialog.isShowing());
        client.onPageFinished(webView, "https://webtv.example/b");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void redirectLoopClearsHistoryAndCookiesWithoutADialog() {
        CookieManager.getInstance().setCookie("https://webtv.example", "s=1");

        // A redirect loop shows no dialog but clears the history and the portal's cookies.
        client.onReceivedError(webView, WebViewClient.ERROR_REDIRECT_LOOP, "x", "https://webtv.example/a");

        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(App.web(activity).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie("https://webtv.example"));
    }

    @Test
    public void sslErrorDialogNamesThePrimaryErrorThumbnailsAreIgnored() {
        SslCertificate cert = new SslCertificate("webtv.example", "CA", "2020-01-01", "2040-01-01");
        // An SSL error for a thumbnail URL shows no dialog.
        client.onReceivedSslError(webView, null,
                new SslError(SslError.SSL_EXPIRED, cert, "https://webtv.example/ts-thumbnail/1.jpg"));
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Each primary error maps to its own message text; SSL_MAX_ERROR falls through to the
        // generic certificate text.
        int[][] cases = {
                {SslError.SSL_DATE_INVALID, R.string.notification_error_ssl_date_invalid},
                {SslError.SSL_EXPIRED, R.string.notification_error_ssl_expired},
                {SslError.SSL_NOTYETVALID, R.string.notification_error_ssl_not_yet_valid},
                {SslError.SSL_UNTRUSTED, R.string.notification_error_ssl_untrusted},
                {SslError.SSL_MAX_ERROR, R.string.notification_error_ssl_cert_invalid}};
        for (int[] c : cases) {
            client.onReceivedSslError(webView, null, new SslError(c[0], cert, "https://webtv.example/"));
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(activity.getString(R.string.connection_error_msg), dialog.getTitle());
            assertEquals("WebClient received SSL error. Try again later. " + activity.getString(c[1]),
                    dialog.getMessage());
            // Finishing another page closes the dialog, so the next case reads a newly shown one.
            client.onPageFinished(webView, "https://webtv.example/next");
        }
    }

    @Test
    public void fullScreenVideoSitsInTargetViewAndPageIsToldOfTheClose() {
        WebChromeClient chrome = App.web(activity).getWebChromeClient();
        View target = activity.findViewById(R.id.target_view);
        View video = new View(activity);
        AtomicInteger hidden = new AtomicInteger();

        chrome.onShowCustomView(video, hidden::incrementAndGet);
        // The full-screen view is placed inside target_view.
        assertSame(target, video.getParent());

        chrome.onHideCustomView();
        // Two hide calls invoke the page's callback only once and leave target_view gone.
        chrome.onHideCustomView();
        assertEquals(1, hidden.get());
        assertEquals(View.GONE, target.getVisibility());
    }

    @Test
    public void resumeHidesTheSystemBarsAndFocusesTheWebView() {
        // Robolectric's WebView provider ignores requestFocus; count the calls a device's gets.
        WebViewProvider real = ReflectionHelpers.getField(webView, "mProvider");
        ViewDelegate realDelegate = real.getViewDelegate();
        AtomicInteger asked = new AtomicInteger();
        // Counts requestFocus calls and forwards every call to the real delegate.
        ViewDelegate delegate = proxy(ViewDelegate.class, (p, m, a) -> {
            asked.addAndGet(m.getName().equals("requestFocus") ? 1 : 0);
            return m.invoke(realDelegate, a);
        });
        // Swaps the provider for a proxy that hands out the counting delegate and forwards every
        // other call.
        ReflectionHelpers.setField(webView, "mProvider", proxy(WebViewProvider.class,
                (p, m, a) -> m.getName().equals("getViewDelegate") ? delegate : m.invoke(real, a)));
        View decor = activity.getWindow().getDecorView();
        controller.pause();
        // Clears the flags while the activity is paused, so only resume can set them again.
        decor.setSystemUiVisibility(0);

        controller.resume();

        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Both flags must be set; the mask ignores any other flags.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        assertTrue(asked.get() > 0);
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Builds a dynamic proxy that implements just the one interface and casts it back to that
        // type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
