/*
 * Static helper state and utilities for a TV-oriented app that hosts a web view. setActivity
 * stores the activity, and most device queries read it. Identity values such as MAC, IP, device
 * id, token and network type come from one shared DeviceInfo, which is created lazily from that
 * activity. buildDeviceInfoJson gathers these values with Build fields and the extras map into a
 * JSON string. Other methods launch packages through targeted broadcasts, post TV recommendations
 * and playback state, configure the analytics logger, clear cookies, paint a Surface black through
 * EGL and resolve a URL's host to an address.
 */
package app.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.brasano.webview.commandsReceiver;
import com.brasano.webview.recommendation.Movie;

import app.log.Logger;
import app.log.VolleyQueue;
import info.DeviceInfo;
import info.SystemInfo;
import notify.MovieNotifier;
import web.WebViewWrapper;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and being abstract the class cannot be instantiated directly, so all
 * callers share one copy of the fields below.
 */
public abstract class DeviceUtils {
    private static final String TAG = "DeviceUtils";
    /**
     * Assigned together with activity in setActivity, so it is null until that call.
     */
    private static Class activityClass;
    /**
     * Several methods dereference this without a null check (getAppContext, launchPackage,
     * getDeviceGuid, getAppVersionName, addRecommendation), so setActivity must run before them.
     */
    private static Activity activity;
    /**
     * Raw map created on first getExtras call; buildDeviceInfoJson copies it into a
     * TreeMap<String, String>, so entries are expected to be String keys and String values.
     */
    private static Map cache;
    private static commandsReceiver receiver;
    /**
     * "no_value" is the sentinel getDeviceGuid checks before falling back to stored settings.
     */
    private static String deviceGuid = "no_value";
    private static String fingerprint = "no_value";
    private static WebViewWrapper callback;
    private static DeviceInfo deviceInfo;
    /**
     * Reported as the "settings" field of buildDeviceInfoJson through getFlag.
     */
    private static Boolean enabled = false;
    private static Runnable pendingAction;
    /**
     * Reported as the "activity" field of buildDeviceInfoJson through getRemoteAddress.
     */
    private static String remoteAddress = "";
    private static String deviceKey = "";
    /**
     * Passed to MovieNotifier when it is first created and used as the default recommendation
     * title.
     */
    private static String channelId = "";
    private static String pendingHost = "";
    public static boolean tvDetected;
    public static boolean logEnabled = false;
    public static boolean recordingFlag = false;
    public static int maxRetries = 10;
    public static int retryCount = 0;
    public static String lastUrl = "";
    private static long lastTimestamp;
    /**
     * While this stays null, setPlaybackState does nothing and addRecommendation hands null to the
     * notifier.
     */
    private static MediaSession mediaSession = null;
    private static MovieNotifier recommendations;
    private static AsyncHttpClient httpClient;

    static {
        // -1 marks that setTimestamp has not been called yet.
        DeviceUtils.lastTimestamp = -1L;
        DeviceUtils.httpClient = new AsyncHttpClient();
    }

    /**
     * Applies the flags the activity set and creates the receiver whose pending commands
     * lookupValue flushes.
     */
    public static void init() {
        Logger.enabled = DeviceUtils.logEnabled;
        // The receiver is created only once, so calling init again keeps its pending commands;
        // lookupValue needs init to have run first.
        if (DeviceUtils.receiver == null) {
            DeviceUtils.receiver = new commandsReceiver();
        }
    }

    /**
     * True only for one manufacturer string paired with one of two model strings; both Build
     * values are lower-cased before comparing, so case differences still match.
     */
    public static boolean isAmlogicBox() {
        boolean result = false;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer.toLowerCase().equals("amlogic") && (model.toLowerCase().equals("nexbox-a95x") || model.toLowerCase().equals("skat-box-a95x"))) {
            result = true;
        }
        return result;
    }
    /**
     * Absence is detected by getPackageInfo throwing NameNotFoundException; flags 0 request no
     * extra details.
     */
    public static boolean isPackageInstalled(final String packagename, final PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Each pair becomes "name" : "value", with ", " between entries and names and values inserted
     * exactly as given. For example [(a,1),(b,2)] gives {"a" : "1", "b" : "2"}, and an empty array
     * gives {}.
     */
    public static String pairsToJson(final Pair<String, String>[] pairs) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (pairs.length > 0) {
            for (int i = 0; i < pairs.length; ++i) {
                final Pair<String, String> pair = pairs[i];
                final String name = pair.first;
                final String value = pair.second;
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(String.format("\"%s\" : \"%s\"", name, value));
            }
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Requires setCallback to have been called, because callback is dereferenced directly.
     */
    public static void refreshCallback() {
        DeviceUtils.callback.bringViewsToFrontLater();
    }

    /**
     * On API 24 and above this first tries explicit per-receiver delivery. It falls back to an
     * implicit broadcast when no receiver matched or the API is older, so context must be non-null
     * for the fallback.
     */
    public static void sendBroadcastSafely(final Context context, final Intent intent, final String packageNameFilter) {
        boolean sent = false;
        if (Build.VERSION.SDK_INT >= 24 && context != null) {
            sent = sendBroadcastToPackage(context, intent, packageNameFilter);
        }
        if (!sent) {
            context.sendBroadcast(intent);
        }
    }


    public static void notifyStateChanged() {
        if (callback != null) {
            callback.reloadHome();
        }
    }

    /**
     * First announces the launch with a broadcast sent from the stored activity's application
     * context, not the context passed in, and any failure there is only printed. If the launcher
     * package is installed, it then asks that package to run the app. Otherwise it starts the
     * app's own launch intent.
     */
    public static void launchPackage(final Context context, final String packageName) {
        try {
            final Intent intent = new Intent();
            intent.setAction("bg.brasano.rc.tv.EXTRA_PACKAGE_STARTED");
            intent.putExtra("runPackage", packageName);
            // A null filter makes every resolved receiver get its own copy of the broadcast.
            sendBroadcastSafely(DeviceUtils.activity.getApplicationContext(), intent, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final PackageManager pm = context.getPackageManager();
        if (isPackageInstalled("bg.brasano.rc.launcher", pm)) {
            final Intent intent2 = new Intent();
            intent2.putExtra("packageName", packageName);
            intent2.setAction("bg.brasano.launcher.RUN_APP");
            sendBroadcastSafely(context, intent2, "bg.brasano.rc.launcher");
            Logger.getInstance().debug(TAG, "getAppsList:initiating call RUN_APP " + packageName);
        }
        else {
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // and in that case nothing is started.
            final Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Lists the manifest receivers that match the intent and sends each accepted one an explicit
     * copy. It returns true if at least one copy went out, and false for an empty or fully
     * filtered list, which makes sendBroadcastSafely fall back.
     */
    public static boolean sendBroadcastToPackage(final Context context, final Intent intent, final String packageNameFilter) {
        final PackageManager pm = context.getPackageManager();
        boolean sent = false;
        final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        for (final ResolveInfo resolveInfo : receivers) {
            if (packageNameFilter == null || resolveInfo.activityInfo.applicationInfo.packageName.equals(packageNameFilter)) {
                // Copying keeps setComponent from changing the caller's intent, which is reused on
                // every iteration.
                final Intent intent2 = new Intent(intent);
                intent2.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
                context.sendBroadcast(intent2);
                sent = true;
            }
        }
        return sent;
    }

    /**
     * The int widens to long; if a pendingAction is set, it runs synchronously on the caller's
     * thread right after the store.
     */
    public static void setTimestamp(final int timestamp) {
        DeviceUtils.lastTimestamp = timestamp;
        if (DeviceUtils.pendingAction != null) {
            DeviceUtils.pendingAction.run();
        }
    }

    /**
     * Must be given a non-null activity because getClass is called on it; this also fixes the
     * context that DeviceInfo and the notifier are later built from.
     */
    public static void setActivity(final Activity activity) {
        DeviceUtils.activity = activity;
        DeviceUtils.activityClass = activity.getClass();
    }

    public static void setPlaybackState(final int state) {
        // Acts only on API 23 and above, when the device reports the live TV feature and a session
        // exists; otherwise the call is silently ignored.
        if (Build.VERSION.SDK_INT >= 23 && hasLiveTv() && DeviceUtils.mediaSession != null) {
            // Only the play action is advertised, with unknown position -1 and normal speed 1.0.
            final PlaybackState playbackState = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY).setState(state, -1L, 1.0f).build();
            DeviceUtils.mediaSession.setPlaybackState(playbackState);
            DeviceUtils.mediaSession.setActive(true);
            Logger.getInstance().debug(TAG, "MediaSession:set state " + state);
        }
    }

    /**
     * Read by refreshCallback, notifyStateChanged, getTitle and getView; only refreshCallback does
     * not check it for null.
     */
    public static void setCallback(final WebViewWrapper callback) {
        DeviceUtils.callback = callback;
    }

    /**
     * Sends nothing itself: it builds a query string of device details and gives reportUrl plus
     * that query to the Logger, together with the Volley queue. A null or empty URL returns before
     * any work, and a failed version lookup only drops apk_version_name from the parameters.
     */
    public static void sendAnalytics(final Context context, final String reportUrl, final String operation) {
        if (reportUrl == null || reportUrl.isEmpty()) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        final PackageManager pm = ctx.getPackageManager();
        final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        // The label comes from the caller's ApplicationInfo, loaded through the application
        // context's PackageManager.
        params.add(new Pair<String, String>("application", context.getApplicationInfo().loadLabel(pm).toString()));
        params.add(new Pair<String, String>("client", operation));
        params.add(new Pair<String, String>("mac", getMacAddress()));
        params.add(new Pair<String, String>("model", Build.MODEL));
        params.add(new Pair<String, String>("os_version", Build.VERSION.RELEASE));
        final String serial = SystemInfo.getSerialNumber();
        params.add(new Pair<String, String>("serial", serial));
        try {
            final PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            final String version = pi.versionName;
            params.add(new Pair<String, String>("apk_version_name", version));
        }
        catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.getInstance().error(DeviceUtils.TAG, e.getLocalizedMessage());
        }
        // For example, a reportUrl R gives R followed by
        // "?application=<label>&client=<operation>&mac=..." in the order the pairs were added.
        final String query = buildQuery(params);
        final VolleyQueue queue = VolleyQueue.getInstance(ctx);
        final Logger logger = Logger.getInstance();
        logger.init(queue, reportUrl + query);
    }

    public static void setLogTag(final String tag) {
        final Logger logger = Logger.getInstance();
        logger.setTag(tag);
    }

    public static void setLogExtra(final String extra) {
        final Logger logger = Logger.getInstance();
        logger.setExtra(extra);
    }

    /**
     * API 22 and above removes all cookies without a callback, then flushes so the removal is
     * persisted. Older APIs use the CookieSyncManager start/remove/stop/sync sequence. Any
     * exception is printed and swallowed.
     */
    public static void clearCookies(final Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                Logger.getInstance().debug(TAG, "Using ClearCookies code for API >=22");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
            else {
                Logger.getInstance().debug(TAG, "Using ClearCookies code for API <22");
                final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(ctx);
                cookieSyncMngr.startSync();
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for null or empty input. Otherwise it starts with '?' and joins the URL-encoded
     * key=value pairs with '&', turning a null value into the literal text "null". For example
     * [(a,"x y"),(b,null)] gives "?a=x+y&b=null".
     */
    public static String buildQuery(final ArrayList<Pair<String, String>> params) {
        if (params == null || params.size() == 0) {
            return "";
        }
        final StringBuilder query = new StringBuilder();
        query.append('?');
        for (int i = 0; i < params.size(); ++i) {
            final Pair<String, String> param = params.get(i);
            String value = param.second;
            if (value == null) {
                value = "null";
            }
            query.append(String.format("%s=%s", URLEncoder.encode(param.first), URLEncoder.encode(value)));
            if (i < params.size() - 1) {
                query.append('&');
            }
        }
        return query.toString();
    }

    /**
     * Creates a short-lived EGL context and window surface on the given Surface, clears it to
     * opaque black, presents the frame and tears everything down. A null surface returns at once.
     */
    public static void clearSurface(final Surface surface) {
        if (surface == null) {
            return;
        }
        final EGL10 egl = (EGL10)EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, null);
        // Requests 8-bit RGBA with OpenGL ES 2 rendering; EGL reads attributes only up to the
        // first EGL_NONE, so the entries after it do not matter.
        final int[] attribList = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE, 0, EGL10.EGL_NONE };
        final EGLConfig[] config = new EGLConfig[1];
        final int[] numConfig = new int[1];
        // At most one matching config is requested, and config[0] is used as the chosen one.
        egl.eglChooseConfig(display, attribList, config, 1, numConfig);
        final EGLConfig myConfig = config[0];
        // Client version 2 matches the GLES20 calls made below.
        final EGLContext myEglContext = egl.eglCreateContext(display, myConfig, EGL10.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        final EGLSurface myEglSurface = egl.eglCreateWindowSurface(display, myConfig, surface, new int[] { EGL10.EGL_NONE });
        // The context must be current before the GLES20 calls, or they have no surface to draw on.
        egl.eglMakeCurrent(display, myEglSurface, myEglSurface, myEglContext);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Swapping presents the cleared frame; without it the black buffer would never reach the
        // Surface.
        egl.eglSwapBuffers(display, myEglSurface);
        egl.eglDestroySurface(display, myEglSurface);
        // Unbinding before destroying the context and terminating the display releases everything
        // in dependency order.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, myEglContext);
        egl.eglTerminate(display);
    }

    /**
     * Delegates to the receiver made by init, passing the delay and reason through unchanged.
     */
    public static String lookupValue(final long reprocessDelayMs, final String reason) {
        return DeviceUtils.receiver.flushPendingCommands(reprocessDelayMs, reason);
    }

    /**
     * Only acts on API 23 and above with the live TV feature, and a null obj posts nothing. The
     * notifier is created once, using the channelId current at that moment.
     */
    public static void addRecommendation(final JSONObject obj) {
        if (Build.VERSION.SDK_INT >= 23 && hasLiveTv()) {
            if (DeviceUtils.recommendations == null) {
                DeviceUtils.recommendations = new MovieNotifier(DeviceUtils.activity.getApplicationContext(), DeviceUtils.channelId);
            }
            final Movie movie = new Movie();
            // The builder starts empty, so the default title is just channelId.
            final StringBuilder channelTag = new StringBuilder();
            channelTag.append("");
            channelTag.append(DeviceUtils.channelId);
            movie.setTitle(channelTag.toString());
            movie.setDescription("Recommendations");
            if (obj != null) {
                try {
                    // channelName sets the title first and eventTitle, read after it, overrides
                    // it, so an event title wins whenever both keys are present.
                    if (obj.has("channelName")) {
                        movie.setTitle(obj.getString("channelName"));
                    }
                    if (obj.has("eventTitle")) {
                        movie.setTitle(obj.getString("eventTitle"));
                    }
                    if (obj.has("eventDescr")) {
                        movie.setDescription(obj.getString("eventDescr"));
                    }
                    if (obj.has("channelLogo")) {
                        movie.setChannelLogo(obj.getString("channelLogo"));
                    }
                    if (obj.has("url")) {
                        movie.setVideoUrl(obj.getString("url"));
                    }
                    if (obj.has("playbackModeTelemetry")) {
                        movie.setPlaybackModeTelemetry(obj.getString("playbackModeTelemetry"));
                    }
                    if (obj.has("eventType")) {
                        movie.setEventType(obj.getString("eventType"));
                    }
                    if (obj.has("channelTag")) {
                        movie.setChannelTag(obj.getString("channelTag"));
                    }
                    if (obj.has("channelName")) {
                        movie.setChannelName(obj.getString("channelName"));
                    }
                    if (obj.has("command")) {
                        movie.setCommand(obj.getString("command"));
                    }
                    if (obj.has("eventStart")) {
                        final String startTime = obj.getString("eventStart");
                        // A JSON null read through getString arrives as the text "null", so both
                        // checks skip it. A non-numeric value throws NumberFormatException, which
                        // the catch below does not handle.
                        if (startTime != null && !startTime.equals("null")) {
                            movie.setEventStart(Long.parseLong(startTime));
                        }
                    }
                    if (obj.has("eventEnd")) {
                        final String endTime = obj.getString("eventEnd");
                        if (endTime != null && !endTime.equals("null")) {
                            movie.setEventEnd(Long.parseLong(endTime));
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    // Being in finally, the refresh runs even after a read fails part-way, posting
                    // whatever fields were already set, and before any uncaught exception leaves
                    // the method.
                    DeviceUtils.recommendations.refreshNotifications(0, movie, DeviceUtils.mediaSession);
                }
            }
        }
    }

    /**
     * Returns null until setActivity is called; otherwise it builds the shared DeviceInfo on first
     * use and asks it for the id.
     */
    public static String getDeviceId() {
        if (DeviceUtils.activity != null) {
            if (DeviceUtils.deviceInfo == null) {
                DeviceUtils.deviceInfo = new DeviceInfo(DeviceUtils.activity);
            }
            return DeviceUtils.deviceInfo.getDeviceId();
        }
        return null;
    }

    public static String getDeviceToken() {
        if (DeviceUtils.activity != null) {
            if (DeviceUtils.deviceInfo == null) {
                DeviceUtils.deviceInfo = new DeviceInfo(DeviceUtils.activity);
            }
            return DeviceUtils.deviceInfo.getDeviceToken();
        }
        return null;
    }

    /**
     * Returns "" when the package lookup fails; a package with no versionName yields null.
     */
    private static String getAppVersionName() {
        PackageInfo pi = null;
        String res = "";
        try {
            pi = DeviceUtils.activity.getPackageManager().getPackageInfo(DeviceUtils.activity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().error(DeviceUtils.TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (pi != null) {
            res = pi.versionName;
        }
        return res;
    }

    public static Context getAppContext() {
        return DeviceUtils.activity.getApplicationContext();
    }

    /**
     * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
     * otherwise the string resource is resolved in the current locale.
     */
    public static String getAppLabel(final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        return (stringId == 0) ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String getTitle() {
        if (DeviceUtils.callback != null) {
            return DeviceUtils.callback.getDeviceType();
        }
        return "";
    }

    /**
     * Returns the same mutable map on every call, so entries that callers put into it appear in
     * the next buildDeviceInfoJson.
     */
    public static Map getExtras() {
        if (DeviceUtils.cache == null) {
            DeviceUtils.cache = new HashMap();
        }
        return DeviceUtils.cache;
    }

    /**
     * While the field holds the sentinel, the stored "DeviceGUID" setting is read instead, with
     * the sentinel as its default. This path needs the activity to be set.
     */
    public static String getDeviceGuid() {
        if (DeviceUtils.deviceGuid.equals("no_value")) {
            return SystemInfo.getString(DeviceUtils.activity.getApplicationContext(), "DeviceGUID", "no_value");
        }
        return DeviceUtils.deviceGuid;
    }

    public static String getMacAddress() {
        if (DeviceUtils.activity != null) {
            if (DeviceUtils.deviceInfo == null) {
                DeviceUtils.deviceInfo = new DeviceInfo(DeviceUtils.activity);
            }
            return DeviceUtils.deviceInfo.getMacAddress();
        }
        return null;
    }

    /**
     * Unless fastStop is set, it starts a background SystemInfo.update without waiting for it, so
     * the values read below may come from before that update. The result is one JSON object of 22
     * string fields, filled by format with values inserted as they are.
     */
    public static String buildDeviceInfoJson(final Activity activity, final boolean fastStop) {
        if (!fastStop) {
            new AsyncTask() {
                protected Object doInBackground(final Object[] objects) {
                    SystemInfo.update(false);
                    return null;
                }
            }.execute();
        }
        final String mac = getMacAddress();
        final String deviceGuid = getDeviceGuid();
        final String deviceId = getDeviceId();
        final String deviceToken = getDeviceToken();
        final String ipAddress = getIpAddress(mac);
        final String appVersion = getAppVersionName();
        final boolean withLiveTV = hasLiveTv();
        final WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        // The float rate is truncated, so 59.94 becomes 59.
        final int screenRefreshRate = (int)windowManager.getDefaultDisplay().getRefreshRate();
        String extra = "";
        // Copying into a TreeMap orders the keys alphabetically, so the extra string comes out in
        // the same order on every call.
        final Map<String, String> extras = new TreeMap<String, String>(getExtras());
        for (final Map.Entry<String, String> entry : extras.entrySet()) {
            final String key = entry.getKey();
            final String value = extras.get(key);
            String tmpEx = "";
            try {
                // keep letters and the characters '(' to '9', replace everything else with '-'
                for (int j = 0; j < value.length(); ++j) {
                    char ch = value.charAt(j);
                    if (ch < 'A' || ch > 'Z') {
                        if (ch < 'a' || ch > 'z') {
                            if (ch < '(' || ch > '9') {
                                ch = '-';
                            }
                        }
                    }
                    tmpEx += ch;
                }
            } catch(Exception e) {
                // a missing value leaves the entry empty
            }
            // For example, key "display-mode" with value "1080p 50" becomes
            // <display-mode>1080p-50</display-mode>, because the space falls outside the kept
            // ranges.
            extra = extra + "<" + key + ">" + tmpEx + "</" + key + ">";
        }
        if (!extra.equals("")) {
            // Wraps all entries in one display element and removes every "display-" occurrence, so
            // the entry above ends up as <display><mode>1080p-50</mode></display>.
            extra = "<display>" + extra.replace("display-", "") + "</display>";
        }
        // Booleans and ints pass through %s as their text, for example "true" or "60"; fingerprint
        // still holds "no_value" unless it has been assigned elsewhere.
        return String.format("{ \"manufacturer\": \"%s\", \"model\": \"%s\", \"version\": \"%s\", \"sdk\": \"%s\", \"radio\": \"%s\", \"mac\": \"%s\", \"versionName\": \"%s\", \"serialNumber\": \"%s\", \"deviceguid\": \"%s\", \"finger\": \"%s\", \"network\": \"%s\", \"ipaddress\": \"%s\", \"settings\": \"%s\", \"activity\": \"%s\", \"brand\": \"%s\", \"device\": \"%s\", \"product\": \"%s\", \"refreshRate\": \"%s\", \"isandroidtv\": \"%s\", \"aidd\": \"%s\", \"akey\": \"%s\", \"extra\": \"%s\" }", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.getRadioVersion(), mac, appVersion, SystemInfo.getSerialNumber(), deviceGuid, DeviceUtils.fingerprint, getNetworkType(activity), ipAddress, getFlag(), getRemoteAddress(), Build.BRAND, Build.DEVICE, Build.PRODUCT, screenRefreshRate, withLiveTV, deviceId, deviceToken, extra);
    }

    /**
     * Takes the text after the first "//", cuts it at the first '/' and then at the first ':', and
     * trims it to get the host. A dotted four-group numeric host is returned as it is when secure
     * is true and as null when it is false. Any other host is resolved by a blocking InetAddress
     * lookup, which Android forbids on the main thread. Any exception, including a failed lookup,
     * returns "".
     */
    public static String resolveHost (String url, final boolean secure) {
        try {
            String host;
            String[] parts = url.split("//");
            if (parts.length > 1) {
                host = parts[1];
            } else {
                host = url;
            }
            parts = host.split("/");
            if (parts.length > 0) {
                host = parts[0];
            }
            parts = host.split(":");
            if (parts.length > 0) {
                host = parts[0];
            }
            host = host.trim();
            if (isIpAddress(host)) {
                if (secure) {
                    return host;
                }
                return null;
            }
            else {
                InetAddress address = InetAddress.getByName(host);
                return address.getHostAddress();
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static Class getActivityClass() {
        return DeviceUtils.activityClass;
    }

    public static String getRemoteAddress() {
        return DeviceUtils.remoteAddress;
    }

    /**
     * Returns "" until setActivity is called; the shared DeviceInfo works out the address using
     * the MAC passed in.
     */
    public static String getIpAddress(final String deviceMac) {
        if (DeviceUtils.activity != null) {
            if (DeviceUtils.deviceInfo == null) {
                DeviceUtils.deviceInfo = new DeviceInfo(DeviceUtils.activity);
            }
            return DeviceUtils.deviceInfo.getIpAddress(deviceMac);
        }
        return "";
    }

    /**
     * The result comes from the shared DeviceInfo built from the stored activity, not from the
     * context argument, and is "NONE" while no activity is set.
     */
    public static String getNetworkType(final Context activity) {
        if (DeviceUtils.activity != null) {
            if (DeviceUtils.deviceInfo == null) {
                DeviceUtils.deviceInfo = new DeviceInfo(DeviceUtils.activity);
            }
            return DeviceUtils.deviceInfo.getNetworkType();
        }
        return "NONE";
    }

    public static String getPackageName(final Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static Boolean getFlag() {
        return DeviceUtils.enabled;
    }

    public static View getView() {
        if (DeviceUtils.callback != null) {
            return DeviceUtils.callback.getWebView();
        }
        return null;
    }

    /**
     * Any exception, such as a null activity before setActivity, is swallowed and reported as
     * false.
     */
    public static boolean hasLiveTv() {
        boolean res = false;
        try {
            res = DeviceUtils.activity.getApplicationContext().getPackageManager().hasSystemFeature("android.software.live_tv");
        }
        catch (Exception ex) {}
        return res;
    }

    /**
     * True for a fixed set of manufacturer and model pairs compared in lower case. One
     * manufacturer matches with any model, and one model matches by prefix, so variants with
     * suffixes also pass.
     */
    public static boolean isKnownTvBox() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        boolean isWorkingDevice = manufacturer.toLowerCase().equals("selnelor") || (manufacturer.toLowerCase().equals("jiuzhou") && model.toLowerCase().equals("dtp9503"));
        if (manufacturer.toLowerCase().equals("nvidia") && model.toLowerCase().equals("shield")) {
            isWorkingDevice = true;
        }
        if (manufacturer.toLowerCase().equals("hybroad") && model.toLowerCase().startsWith("a350a")) {
            isWorkingDevice = true;
        }
        return isWorkingDevice;
    }

    public static boolean isIpAddress (final String value) {
        boolean ip = false;
        final String ipPattern = "\\.";
        final String[] items = value.split(ipPattern);
        if (items.length == 4 && items[0].matches("^[0-9]*$") && items[1].matches("^[0-9]*$") && items[2].matches("^[0-9]*$") && items[3].matches("^[0-9]*$")) {
            ip = true;
        }
        return ip;
    }
}
