/*
 * Drives a WebView that shows a portal site: it applies settings, installs a WebViewClient and a
 * FullscreenChromeClient, and starts the first load through reloadPortal. A caller constructs the
 * wrapper, calls init with the two layout layers before anything else, forwards resume, pause and
 * destroy, and may register a PlaybackEndListener. The client keeps portal URLs inside the WebView
 * and sends special schemes to system settings, the launcher or other apps. Load failures, SSL
 * failures and lost connectivity share one modal dialog, tracked by errorDialog and
 * errorDialogMessage; its Ok button ends the process, and on an stb device a retry action runs
 * automatically.
 */
package web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.device.DeviceUtils;
import app.device.PortalHelper;
import app.device.PortalUrls;
import app.log.Logger;
import app.strings.StringRes;
import player.api.PlaybackEndListener;

public class WebViewWrapper {
    private static final String TAG = "WebViewWrapper";

    private String websiteUrl;
    private WebView webView;
    private View decorView;
    private FullscreenChromeClient chromeClient;
    private PortalHelper portalHelper;
    private Activity activity;
    private PlaybackEndListener eventListener;
    /**
     * True for 2000 ms after handleBackPress shows its toast; while set, further back presses
     * return true at once.
     */
    private boolean backPressBlocked = false;
    private Runnable pendingAction;
    private ViewGroup loadingView;
    private String fallbackUrl;
    /**
     * Empty unless the six-argument constructor sets it; the value stb enables the delayed retry
     * in showErrorDialog.
     */
    private String deviceType = "";
    /**
     * Host taken from the website URL, against which isPortalUrl compares loaded URLs.
     */
    private String portalHost;
    private String portalPath;
    /**
     * Target of reloadHome; it equals websiteUrl as passed to the constructor.
     */
    private String homeUrl;
    private FrameLayout topLayer;
    private FrameLayout bottomLayer;
    /**
     * URL of the last onReceivedError; onPageFinished compares it to the finished URL so that the
     * error page loaded for the same URL does not close the error dialog.
     */
    private String lastFailedUrl = "";
    AlertDialog errorDialog = null;
    /**
     * Key of the dialog currently shown (the first argument of showErrorDialog), not the text on
     * screen.
     */
    String errorDialogMessage = null;

    /**
     * Basic initialization of WebView and related objects.
     */
    private WebViewWrapper(WebView webView, Window window, String websiteUrl) {
        // Leaves activity, loadingView, listener and fallbackUrl null; the public constructors
        // chain here and fill in activity and the extras.
        Logger.getInstance().debug(TAG, "in RcWebViewWrapper constructor");
        this.websiteUrl = websiteUrl;
        this.webView = webView;
        decorView = window.getDecorView();
        this.portalHelper = new PortalHelper(this.webView, decorView);
        this.activity = null;
        this.loadingView = null;
        this.eventListener = null;
        this.fallbackUrl = null;
        this.portalHost = PortalUrls.getHost(websiteUrl);
        this.portalPath = PortalUrls.getPath(websiteUrl);
        this.homeUrl = websiteUrl;
    }

    /**
     * Specify WebView client.
     */
    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.getInstance().debug(TAG, "onPageFinished:" + url);
                // Any page other than the one that just failed closes a pending error dialog; the
                // marker is then cleared, so the next finish always closes it.
                if (!lastFailedUrl.equals(url)) {
                    dismissErrorDialog();
                }
                lastFailedUrl = "";
                // Hide splash screen
                if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                    ((ViewGroup) loadingView.getParent()).removeView(loadingView);
                    loadingView = null;

                    if (eventListener != null) {
                        eventListener.onPlaybackEnd();
                    }
                    if (pendingAction != null) {
                        pendingAction.run();
                    }
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                // The local wording from describeErrorCode replaces the WebView's description;
                // codes it does not know keep the original text.
                lastFailedUrl = failingUrl;
                String defaultDescription = describeErrorCode(errorCode);
                if (!defaultDescription.equals("unknown")) {
                    description = defaultDescription;
                }

                // A redirect loop shows no dialog: it loads fallbackUrl when one is set, otherwise
                // it clears cache, history and cookies.
                if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
                    Logger.getInstance().debug(TAG, "WebClient received "+description+" error with code["+errorCode+"].");

                    // Load the fallback page, or reset the WebView state.
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                    } else {
                        view.clearCache(true);
                        view.clearHistory();
                        DeviceUtils.clearCookies(activity);
                    }
                    return;
                }


                // The same text is the dialog key and the body, so a repeat of the same error
                // keeps the open dialog while a different error replaces it.
                final String msg = "WebClient received " + description + " error with code[" + errorCode + "]. Try again later.";
                showErrorDialog(msg,
                        activity.getString(StringRes.connection_error_msg),
                        msg,
                        new Runnable() {
                            @Override
                            public void run() {
                                Logger.getInstance().forceInfo(TAG, "apk reloadPortal -> after WebClientError");
                                if (webView != null && websiteUrl != null) {
                                    webView.loadUrl(websiteUrl);
                                } else {
                                    Logger.getInstance().forceError(TAG, "apk, after WebClientError missing WebView or website");
                                    System.exit(0);
                                }
                            }
                        });
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String title = activity.getString(StringRes.connection_error_msg);
                // Starts as CLOCK error and becomes SSL error in every branch that shows the SSL
                // text; it serves as both the log line and the dialog key.
                final String errorCode[] = {"CLOCK error"};
                String errorDescription = "WebClient received SSL error. Try again later. ";
                String clockErrorMessage = null;
                Calendar c = Calendar.getInstance();
                try {
                    // When the device clock's year is below the hard-coded threshold, the body
                    // becomes a clock warning with the current local time and the title becomes
                    // error_msg.
                    if (c.get(Calendar.YEAR) < 2019) {
                        clockErrorMessage = activity.getString(StringRes.clock_error_txt) + " " + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTime());
                        title = activity.getString(StringRes.error_msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // ignore errors of thumbnail requests
                if (error.getUrl().contains("/ts-thumbnail/")) {
                    return;
                }

                // show dialog with error info
                switch (error.getPrimaryError()) {

                    // With a wrong clock, the clock text and the CLOCK error key stay and only the
                    // title changes to clock_error_msg; otherwise the SSL text is shown. By
                    // contrast, SSL_EXPIRED with a wrong clock shows the SSL text under the
                    // error_msg title set above.
                    case SslError.SSL_DATE_INVALID: // The date of the certificate is invalid

                        errorDescription += activity.getString(StringRes.notification_error_ssl_date_invalid);

                        if (clockErrorMessage == null) {
                            clockErrorMessage = errorDescription;
                            errorCode[0] = "SSL error";
                        } else {
                            title = activity.getString(StringRes.clock_error_msg);
                        }
                        break;


                    case SslError.SSL_EXPIRED: // The certificate has expired.
                        errorDescription += activity.getString(StringRes.notification_error_ssl_expired);
                        clockErrorMessage = errorDescription;
                        errorCode[0] = "SSL error";
                        break;
                    case SslError.SSL_IDMISMATCH:  // Hostname mismatch.
                        errorDescription += activity.getString(StringRes.notification_error_ssl_idmismatch);
                        clockErrorMessage = errorDescription;
                        errorCode[0] = "SSL error";
                        break;
                    case SslError.SSL_INVALID: // A generic error occurred.
                        errorDescription += activity.getString(StringRes.notification_error_ssl_invalid);
                        clockErrorMessage = errorDescription;
                        errorCode[0] = "SSL error";
                        break;
                    case SslError.SSL_NOTYETVALID: // The certificate is not yet valid.
                        errorDescription += activity.getString(StringRes.notification_error_ssl_not_yet_valid);
                        if (clockErrorMessage == null) {
                            clockErrorMessage = errorDescription;
                            errorCode[0] = "SSL error";
                        } else {
                            title = activity.getString(StringRes.clock_error_msg);
                        }
                        break;
                    case SslError.SSL_UNTRUSTED: // The certificate authority is not trusted.
                        errorDescription += activity.getString(StringRes.notification_error_ssl_untrusted);
                        clockErrorMessage = errorDescription;
                        errorCode[0] = "SSL error";
                        break;

                    default:
                        errorDescription += activity.getString(StringRes.notification_error_ssl_cert_invalid);
                        clockErrorMessage = errorDescription;
                        errorCode[0] = "SSL error";
                        break;
                }
                Logger.getInstance().forceError(TAG, errorCode[0]);
                showErrorDialog(errorCode[0], title, clockErrorMessage,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the onReceivedError retry, this closes the dialog before
                                // reloading, so the next SSL failure builds a fresh one.
                                dismissErrorDialog();
                                if (webView != null && websiteUrl != null) {
                                    webView.loadUrl(websiteUrl);
                                } else {
                                    Logger.getInstance().forceError(TAG, "apk, after WebClientError missing WebView or website");
                                    System.exit(0);
                                }
                            }
                        });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                final String[] parts;
                // Returning the default result lets the WebView load portal URLs itself; any URL
                // containing the speedtest path is handled like an outside link, even on a portal
                // host.
                if (isPortalUrl(url)
                        && !url.contains("media.example/speedtest")) {
                    // load only urls from the portal, unless it is the speedtest
                    return super.shouldOverrideUrlLoading(view, url);


                } else {
                    parts = url.contains("://") ? url.split("://") : new String[] {url, ""};

                    // launch the android settings activity from the WebView
                    if (parts[1].equals("com.android.settings") ||
                            parts[1].equals("com.android.tv.settings")) {
                        try {
                            Intent i = new Intent(Settings.ACTION_SETTINGS);
                            // From API 26 the intent also gets FLAG_ACTIVITY_NEW_TASK.
                            if (android.os.Build.VERSION.SDK_INT >= 26) {
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            activity.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    // launch the app launcher from the WebView
                    if (parts[1].equals("launcher") ||
                            parts[1].equals("example.vendor.launcher") ||
                            parts[1].equals("example.vendor.portal.launcher")) {
                        // Sends the task to the background instead of loading anything, leaving
                        // whatever is underneath visible.
                        activity.moveTaskToBack(true);
                        return true;
                    }

                    // launch the specified from the WebView package
                    if (parts[1] != null && parts[0].equals("launchapp")) {
                        // The app goes to the background first, then the package starts 200 ms
                        // later on this thread's Handler; failures to launch are swallowed.
                        activity.moveTaskToBack(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    launchApp(parts[1]);
                                } catch (Exception e) {
                                    //ignore as it is not important
                                }
                            }
                        }, 200);
                        return true;
                    }

                    Logger.getInstance().debug(TAG, "shouldOverrideUrlLoading URL: " + url + " WebSite: " + websiteUrl);

                    // open what is possible from the WebView in other app (when the user clicks a link)
                    try {
                        // Everything else is offered to other apps as ACTION_VIEW; if starting
                        // that throws, false lets the WebView try the URL itself.
                        Context c = view.getContext();

                        Uri webpage = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        c.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            }
        });

    }

    /**
     * Perform initialization of WebSettings.
     */
    private void configureWebSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        CookieManager cookieManager = CookieManager.getInstance();

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // From API O the renderer gets important priority, waived while the view is not visible,
        // and Safe Browsing is turned off.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
            webSettings.setSafeBrowsingEnabled(false);
        }

        // should make video play without user interaction
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // enable cookies
        if (currentapiVersion >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } else {
            cookieManager.setAcceptCookie(true);
        }

    }

    /**
     * Matches the URL's host against portalHost or portal.example. URLs without a host give false
     * and are therefore treated as outside links.
     */
    boolean isPortalUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        return matchesDomain(host, portalHost) || matchesDomain(host, "portal.example");
    }

    /**
     * Matches case-insensitively on the exact domain or a subdomain; the leading dot stops
     * look-alikes. Example: video.Portal.Example matches portal.example, while myportal.example
     * does not. A null or empty domain never matches.
     */
    private static boolean matchesDomain(String host, String domain) {
        if (domain == null || domain.isEmpty()) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * True for screens in the large or xlarge size class.
     */
    public static boolean isTvScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Each call moves its view to the top of its parent, so bottomLayer, brought last, ends above
     * the others among siblings.
     */
    private void bringViewsToFront() {
        if (webView != null) {
            webView.bringToFront();
        }
        if (topLayer != null) {
            topLayer.bringToFront();
        }
        if (bottomLayer != null) {
            bottomLayer.bringToFront();
        }
    }

    /**
     * Shows one non-cancelable dialog at a time; message is the key, and title and msg are the
     * visible text. An open dialog with a different key is closed and replaced, while the same key
     * keeps the existing dialog. Ok always closes it and ends the process.
     */
    private void showErrorDialog(String message, String title, String msg, final Runnable action) {
        if (errorDialog != null && errorDialogMessage != null && !errorDialogMessage.equals(message)) {
            dismissErrorDialog();
        }
        if (errorDialog == null) {
            errorDialogMessage = message;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dismissErrorDialog();
                    Logger.getInstance().forceInfo(TAG, "System. exit in showErrorDialog");
                    System.exit(0);
                }
            });
            errorDialog = builder.create();
            errorDialog = builder.show();
        }

        // Scheduled on every call on stb, even when an open dialog was kept, so a repeated error
        // schedules another retry.
        if (deviceType.equals("stb") && action != null) {
            new Handler().postDelayed(action, 3000);
        }
    }

    /**
     * Check internet state and reload the contents if it is available.
     */
    private void reloadPortal() {
        // With a connected network it closes any dialog and loads websiteUrl. Otherwise it shows
        // the no-internet dialog, whose stb action calls this method again, so the check repeats
        // every 3 s until a connection appears or Ok ends the process.
        String msg;
        String errorCode;

        if (activity == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if ((ni != null) && (ni.isConnected())) {
            dismissErrorDialog();
            webView.loadUrl(websiteUrl);
        } else {
            // launches alert dialog with "Ok" button
            errorCode = "no_internet_connection";
            msg = activity.getString(StringRes.you_must_be_connected);
            String title = activity.getString(StringRes.no_internet_connection);
            showErrorDialog(errorCode, title, msg, new Runnable() {
                @Override
                public void run() {
                    Logger.getInstance().forceInfo(TAG, "apk reloadPortal -> after no_internet_connection");
                    reloadPortal();
                }
            });
        }
    }

    /**
     * Interpret some WebViewClient.ERROR_ constants into text.
     */
    private static String describeErrorCode(int errorCode) {
        // Codes not listed give unknown, which onReceivedError treats as the signal to keep the
        // WebView's own description.
        String errorDescription = "unknown";
        switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
                errorDescription = "authentication";
                break;
            case WebViewClient.ERROR_BAD_URL:
                errorDescription = "bad url";
                break;
            case WebViewClient.ERROR_CONNECT:
                errorDescription = "connect";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                errorDescription = "failed ssl handshake";
                break;
            case WebViewClient.ERROR_FILE:
                errorDescription = "file";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                errorDescription = "file not found";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                errorDescription = "host lookup";
                break;
            case WebViewClient.ERROR_IO:
                errorDescription = "input/output";
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                errorDescription = "proxy authentication";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                errorDescription = "redirect loop";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                errorDescription = "timeout";
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                errorDescription = "too many requests";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                errorDescription = "unsupported auth scheme";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                errorDescription = "unsupported scheme";
        }
        return errorDescription;
    }

    /**
     * Safe to call repeatedly; it also clears the key so that the next showErrorDialog builds a
     * new dialog.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
            errorDialogMessage = null;
        }
    }

    /**
     * Needs init first, since it uses chromeClient. If fullscreen video is showing, it only leaves
     * fullscreen. Otherwise it shows the toast and opens a 2000 ms window. Example: presses at 0
     * s, 1 s and 2.5 s return false, true and false.
     */
    public boolean handleBackPress(String message) {
        if (backPressBlocked) {
            return true;
        }

        if (chromeClient.isCustomViewShowing()) {
            chromeClient.onHideCustomView();
            return false;
        }

        backPressBlocked = true;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressBlocked = false;
            }
        }, 2000);

        return false;
    }


    /**
     * Loads a blank page and stops loading before detaching both clients and destroying the view.
     * webView and activity become null, so later resume, pause and reloadHome do nothing, and the
     * pending retry actions exit the process.
     */
    public void destroy() {
        Logger.getInstance().debug(TAG, "in RcWebViewWrapper onDestroy()");
        webView.loadUrl("about:blank");
        webView.stopLoading();
        dismissErrorDialog();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        portalHelper = null;
        webView = null;
        activity = null;
    }

    public void resume() {
        Logger.getInstance().debug(TAG, "in RcWebViewWrapper onStart()");
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            webView.requestFocus();
            // portalHelper is only reached while webView is set, and destroy nulls both together.
            portalHelper.onResume();
        }
    }

    public void pause() {
        Logger.getInstance().debug(TAG, "in RcWebViewWrapper onStop()");
        // The dialog is closed on pause, so a failure seen in the background does not stay on
        // screen.
        dismissErrorDialog();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    public void reloadHome() {
        // Clearing the marker makes the next finished page close any error dialog, even when it is
        // the URL that failed.
        lastFailedUrl = "";
        if (webView == null) {
            return;
        }
        Logger.getInstance().debug(TAG, "WebView reload Home");
        dismissErrorDialog();
        // Posted so that callers off the UI thread can use it; the load runs on the view's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(homeUrl);
            }
        });

    }

    public void launchApp(String packageName) {

        // Uses the application context and needs activity, so it must not run after destroy.
        DeviceUtils.launchPackage(activity.getApplicationContext(), packageName);
    }

    public void setEventListener(PlaybackEndListener eventListener) {
        this.eventListener = eventListener;
    }

    public void bringViewsToFrontLater() {
        // Needs activity and therefore does nothing useful after destroy; the views are reordered
        // on the UI thread.
        activity.runOnUiThread(() -> bringViewsToFront());
    }

    /*
     * Getters.
     */

    public String getDeviceType() {
        return deviceType;
    }

    public View getWebView() {
        return webView;
    }

    /**
     * Must run once after construction and before back-press handling. topLayer becomes the
     * fullscreen video container and bottomLayer the content hidden during fullscreen video. The
     * cache is cleared before reloadPortal starts the first load.
     */
    public void init(FrameLayout topLayer, FrameLayout bottomLayer) {
        this.topLayer = topLayer;
        this.bottomLayer = bottomLayer;
        Logger.getInstance().debug(TAG, "in RcWebViewWrapper.init()");
        configureWebSettings();
        setupWebViewClient();

        // Enable FullScreen videos..
        chromeClient = new FullscreenChromeClient(topLayer, bottomLayer, this);
        webView.setWebChromeClient(chromeClient);

        webView.clearCache(true);
        webView.setScrollbarFadingEnabled(true);

        reloadPortal();
    }

    /**
     * Supplies the activity needed for dialogs, intents, strings and connectivity checks.
     */
    public WebViewWrapper(WebView webView, Window window, String websiteUrl, Activity activity) {
        this(webView, window, websiteUrl);
        this.activity = activity;
    }

    /**
     * Adds the splash view removed on the first finished page, and the device type that enables
     * automatic retries for stb.
     */
    public WebViewWrapper(WebView webView, Window window, String websiteUrl, Activity activity, ViewGroup loadingView, String deviceType) {
        this(webView, window, websiteUrl, activity);
        this.loadingView = loadingView;
        this.deviceType = deviceType;
    }


}
