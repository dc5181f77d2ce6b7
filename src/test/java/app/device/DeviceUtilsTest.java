/*
 * Robolectric tests of DeviceUtils and the helpers around it, mostly driven the way the page
 * drives them through the rcPlayer interface. They cover recommendation notifications, the device
 * info JSON built from DeviceInfo and SystemInfo, and the query, JSON and host helpers. They also
 * cover video rectangle layout, package launching, CommonDef's system helpers and
 * MediaPlayerTemplate. Static state in DeviceUtils and SystemInfo outlives a single test, so tests
 * that depend on it first reset it or force a refresh.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.selnelor.dlna.util.CommonDef;
import com.selnelor.dlna.util.mediaplayer.MediaPlayerTemplate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import info.SystemInfo;
import notify.MovieNotifier;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;
import testutil.App;
import web.PlayerInterface;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void pageRecommendationsBecomeNotificationsAndTheFifthCancelsTheOldest() throws Exception {
        MainActivity activity = App.start().get();
        // as in a new process: no notifier left by an earlier test
        ReflectionHelpers.setStaticField(DeviceUtils.class, "recommendations", null);
        PlayerInterface page = (PlayerInterface) App.web(activity).getJavascriptInterface("rcPlayer");
        ShadowNotificationManager nm = shadowOf(activity.getSystemService(NotificationManager.class));

        // Without the live TV system feature, a recommendation is dropped and no notification is
        // posted.
        page.addRecommendation("{\"eventTitle\":\"No live TV\"}");
        assertEquals(0, nm.size());

        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.live_tv", true);
        page.addRecommendation("{\"channelName\":\"Ch 1\",\"command\":\"play:1\"}");
        // Notifications are posted asynchronously, so each one is polled for by its id, which
        // counts up from 1 with each shown recommendation.
        Notification first = awaitNotification(nm, 1);
        // With no event title, the channel name becomes the title and the text falls back to
        // Recommendations.
        assertEquals("Ch 1/Recommendations", text(first));
        assertEquals(R.drawable.ic_play_arrow_white, first.getSmallIcon().getResId());
        assertEquals(activity.getColor(R.color.fastlane_background), first.color);
        // Tapping the notification starts MainActivity with the recommendation's command in the
        // message extra.
        Intent start = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("play:1", start.getStringExtra("message"));

        for (int i = 2; i <= 5; i++) {
            page.addRecommendation("{\"channelName\":\"Ch\",\"eventTitle\":\"Film " + i
                    + "\",\"eventDescr\":\"About " + i + "\",\"command\":\"play:" + i + "\"}");
            awaitNotification(nm, i);
        }
        // After five recommendations only four notifications remain: id 1 was cancelled when id 5
        // arrived, so at most four are kept.
        assertEquals(4, nm.size());
        assertNull(nm.getNotification(1));
        assertEquals("Film 5/About 5", text(nm.getNotification(5)));

        // one not shown while notifications were off is shown with the next, each under its own id and intent
        AppConfig.notificationsEnabled = false;
        page.addRecommendation("{\"command\":\"play:6\"}");
        AppConfig.notificationsEnabled = true;
        page.addRecommendation("{\"command\":\"play:7\"}");
        for (int i = 6; i <= 7; i++) {
            assertEquals("play:" + i, shadowOf(awaitNotification(nm, i).contentIntent).getSavedIntent().getStringExtra("message"));
        }
        // A fresh notifier refreshed with zero and null arguments must not throw, since any
        // exception fails the test.
        new MovieNotifier(activity, "none").refreshNotifications(0, null, null);
    }

    @Test
    public void deviceInfoJsonCarriesTheDevicesRealValues() throws Exception {
        // SystemInfo caches the serial, so after the property is overridden the forced update is
        // needed for the JSON to see SN-42.
        ShadowSystemProperties.override("ro.serialno", "SN-42");
        SystemInfo.update(true);
        MainActivity activity = App.start().get();
        // as in a new process: no DeviceInfo bound to an earlier test's activity
        ReflectionHelpers.setStaticField(DeviceUtils.class, "deviceInfo", null);
        // This is the same preferences file that SystemInfo.getString reads, the package name plus
        // _preferences, and it supplies the device GUID.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit()
                .putString("DeviceGUID", "guid-7").commit();
        // The ANDROID_ID feeds aidd directly and also akey, as the name-based UUID of its bytes,
        // which is how DeviceInfo.getDeviceToken builds it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, true);
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET"); // as the platform names it
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ethernet);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.live_tv", true);
        // Extras become XML in the extra field: display-name and display-width appear as name and
        // width inside one display element, with name first. The name TV "A" becomes TV--A-
        // because the space and both quotes are each replaced by a dash.
        DeviceUtils.getExtras().put("display-width", "1920");
        DeviceUtils.getExtras().put("display-name", "TV \"A\"");

        JSONObject json = new JSONObject(DeviceUtils.buildDeviceInfoJson(activity, true));

        // Pairs of a key and its expected value, where the key also serves as the assertion
        // message. The refresh rate is truncated to an int.
        String[] expected = {"manufacturer", Build.MANUFACTURER, "model", Build.MODEL, "product", Build.PRODUCT,
            "versionName", "1.0", "serialNumber", "SN-42", "deviceguid", "guid-7", "network", "ETHERNET",
            "isandroidtv", "true", "aidd", "a1b2", "akey", UUID.nameUUIDFromBytes("a1b2".getBytes()).toString(),
            "refreshRate", "" + (int) activity.getWindowManager().getDefaultDisplay().getRefreshRate(),
            "extra", "<display><name>TV--A-</name><width>1920</width></display>"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i], expected[i + 1], json.getString(expected[i]));
        }

        // The host's real interfaces differ from machine to machine, so the expected MAC is
        // rebuilt the way DeviceInfo does it. Only non-loopback interfaces with a non-empty
        // hardware address count, formatted as lowercase hex pairs joined by colons.
        Map<String, NetworkInterface> byMac = new HashMap<>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] hw = n.isLoopback() ? null : n.getHardwareAddress();
            if (hw != null && hw.length > 0) {
                byMac.put(IntStream.range(0, hw.length).mapToObj(i -> String.format("%02x", hw[i]))
                        .collect(Collectors.joining(":")), n);
            }
        }
        NetworkInterface nif = byMac.get(json.getString("mac"));
        boolean eth = byMac.values().stream().anyMatch(n -> n.getName().startsWith("eth"));
        // With no such interface, mac must be empty. Otherwise it must belong to one of them, and
        // to an eth interface whenever one exists.
        assertTrue(byMac.isEmpty() ? json.getString("mac").isEmpty()
                : nif != null && (!eth || nif.getName().startsWith("eth")));
        List<InetAddress> ips = nif == null ? Collections.emptyList() : Collections.list(nif.getInetAddresses());
        ips.removeIf(a -> !(a instanceof Inet4Address));
        // The reported IP is checked only when the chosen interface has an IPv4 address, and it
        // must then be one of those addresses.
        assertTrue(ips.isEmpty() || ips.contains(InetAddress.getByName(json.getString("ipaddress"))));
    }

    @Test
    public void queryJsonAndHostRules() {
        // pairsToJson writes each pair as a quoted key, a space, a colon and a space, then a
        // quoted value, with pairs joined by a comma and a space.
        assertEquals("{\"a\" : \"1\", \"b\" : \"2\"}", DeviceUtils.pairsToJson(new Pair[] {
                new Pair<>("a", "1"), new Pair<>("b", "2")}));
        assertEquals("{}", DeviceUtils.pairsToJson(new Pair[0]));
        // buildQuery starts with a question mark, encodes a space as a plus sign and writes a null
        // value as the text null; an empty list gives the empty string.
        assertEquals("?a=x+y&b=null", DeviceUtils.buildQuery(new ArrayList<>(Arrays.asList(
                new Pair<>("a", "x y"), new Pair<String, String>("b", null)))));
        assertEquals("", DeviceUtils.buildQuery(new ArrayList<>()));
        // An IP literal is returned as it is when the second argument is true, and gives null when
        // it is false. A host name such as localhost resolves to a loopback address, and a null
        // URL gives the empty string.
        assertEquals("127.0.0.5", DeviceUtils.resolveHost("http://127.0.0.5:8080/live", true));
        assertNull(DeviceUtils.resolveHost("http://127.0.0.5:8080/live", false));
        assertTrue(DeviceUtils.resolveHost("http://localhost:80/x", false).matches("127\\..*|::1|0:0:0:0:0:0:0:1"));
        assertEquals("", DeviceUtils.resolveHost(null, true));
        assertTrue(DeviceUtils.isIpAddress("127.0.0.20"));
        // Three parts, or four parts that are not numbers, are not accepted as an IP address.
        assertTrue(!DeviceUtils.isIpAddress("1.2.3") && !DeviceUtils.isIpAddress("a.b.c.d"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void videoRectFitsZoomsOrKeepsTheAspect() {
        // The qualifiers give a 1920 by 1080 dp screen at mdpi, which is 1920 by 1080 pixels, the
        // same size as the area each rect call lays out.
        DisplayInfo di = DisplayInfo.from(Robolectric.buildActivity(Activity.class).setup().get());
        // Fit stretches the video over the whole area, whatever its aspect.
        assertEquals("1920x1080 0,0,0,0", rect(4f / 3, "fit", di));
        // Zoom keeps 4:3 and fills the width, so the height is 1920 / (4/3) = 1440. The 360 extra
        // rows are split into -180 at the top and at the bottom, which crops the picture evenly.
        assertEquals("1920x1440 -180,0,0,-180", rect(4f / 3, "zoom", di));
        // Keep fits the height, so the width is 1080 × 4/3 = 1440. That leaves 480 columns, split
        // into 240 at the left and 240 at the right.
        assertEquals("1440x1080 0,240,240,0", rect(4f / 3, "keep", di));
        // An aspect of zero falls back to the full area, even in zoom mode.
        assertEquals("1920x1080 0,0,0,0", rect(0f, "zoom", di));
    }

    @Test
    public void launchPackageAnnouncesAndStartsOrDelegatesAndCookiesAreCleared() {
        Application app = App.start().get().getApplication();
        ComponentName main = new ComponentName("tv.example.player", "tv.example.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // When the package has a launcher activity, that activity is started and a broadcast names
        // the started package in runPackage.
        DeviceUtils.launchPackage(app, "tv.example.player");
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("bg.brasano.rc.tv.EXTRA_PACKAGE_STARTED", lastBroadcast(app).getAction());
        assertEquals("tv.example.player", lastBroadcast(app).getStringExtra("runPackage"));

        // Once that second package is installed, launchPackage starts nothing itself and instead
        // broadcasts a run request that carries the package name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("bg.brasano.rc.launcher", "a.B"));
        DeviceUtils.launchPackage(app, "tv.example.player");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("bg.brasano.launcher.RUN_APP", lastBroadcast(app).getAction());
        assertEquals("tv.example.player", lastBroadcast(app).getStringExtra("packageName"));

        CookieManager.getInstance().setCookie("https://webtv.example", "sid=1");
        // Clearing cookies removes the one just set for the portal.
        DeviceUtils.clearCookies(app);
        assertNull(CookieManager.getInstance().getCookie("https://webtv.example"));
    }

    @Test
    public void commonDefReachesTheSystemAsUserAndToastsOnlyWhenEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        // CommonDef's broadcast and activity helpers pass the intent on with its action intact,
        // and a null adapter gives an empty adapter name.
        CommonDef.sendBroadcastEx(app, new Intent("tv.example.PING"));
        assertEquals("tv.example.PING", lastBroadcast(app).getAction());
        CommonDef.startActivityEx(app, new Intent("tv.example.OPEN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals("tv.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("", CommonDef.getCurrentAdapterName(null));

        // A toast appears only once the ro.toastshow.enable property reads true.
        CommonDef.toastEx(app, "hello", Toast.LENGTH_SHORT);
        assertNull(ShadowToast.getLatestToast());
        ShadowSystemProperties.override("ro.toastshow.enable", "true");
        CommonDef.toastEx(app, "hello", Toast.LENGTH_SHORT);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaPlayerTemplateDrivesTheRealPlayerAndRejectsMissingMethods() {
        String url = "http://127.0.0.1/movie.mp4";
        // Registering media info with a 5000 ms duration lets the shadow player prepare this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayerTemplate<MediaPlayer> template = new MediaPlayerTemplate<>(new MediaPlayer());
        template.setDataSource(url);
        template.prepare();
        template.start();
        assertTrue(template.isPlaying());
        assertEquals(5000, template.getDuration());

        // A template around an object that lacks the player methods, or around null, rejects the
        // call with IllegalArgumentException and the message No such method.
        for (MediaPlayerTemplate<?> bad : Arrays.asList(new MediaPlayerTemplate<>(new Object()),
                new MediaPlayerTemplate<>(null))) {
            assertEquals("No such method.", assertThrows(IllegalArgumentException.class, bad::start).getMessage());
        }
    }

    /**
     * Polls up to 500 times at 10 ms intervals, about five seconds in all, then fails with a
     * message naming the missing id.
     */
    private static Notification awaitNotification(ShadowNotificationManager nm, int id) throws InterruptedException {
        for (int i = 0; i < 500 && nm.getNotification(id) == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("notification " + id, nm.getNotification(id));
        return nm.getNotification(id);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/"
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Returns the most recent broadcast intent, and throws when none was sent.
     */
    private static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Lays the video out in a 1920 by 1080 area at the origin and prints width x height, then top,
     * left, right and bottom.
     */
    private static String rect(float aspect, String mode, DisplayInfo di) {
        VideoRect r = VideoRect.layout(aspect, 0, 0, 1920, 1080, mode, di);
        return r.getWidth() + "x" + r.getHeight() + " " + r.getTop() + "," + r.getLeft() + ","
                + r.getRight() + "," + r.getBottom();
    }
}
