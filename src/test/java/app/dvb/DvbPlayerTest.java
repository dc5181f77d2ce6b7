/*
 * Robolectric tests of DvbPlayer, driven through the page's rcPlayer interface against a faked TV
 * input stack. The TV input system service is a dynamic proxy that records each call with its
 * second argument and captures the client and sequence number from createSession. A content
 * provider answers channel and recorded-program queries. Tests call setup and other page methods,
 * play the input's side by calling back through the captured client, then check the recorded
 * service calls, the URLs the page was given and the player's state.
 */
package app.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import testutil.App;
import web.PlayerInterface;

@RunWith(RobolectricTestRunner.class)
public class DvbPlayerTest {
    /**
     * Input id shared by the fake input info, the channel row and the proxy's getTvInputInfo
     * check.
     */
    private static final String INPUT = "com.example.dvb/.DvbInputService";
    /**
     * Its three dotted hex parts match the channel row's network, transport stream and service
     * ids.
     */
    private static final String URL = "dvb://233A.1004.01044";

    /** The TV provider's channels and recorded programs, as the device's provider answers. */
    public static class TvProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(TvContract.Channels.CONTENT_URI)) {
                // A single channel with row id 7, whose ids are the URL's and whose video format
                // is 1080i.
                cursor.newRow().add("_id", 7).add("input_id", INPUT).add("original_network_id", 0x233a)
                        .add("transport_stream_id", 0x1004).add("service_id", 0x1044)
                        .add("video_format", "VIDEO_FORMAT_1080I");
            } else if (uri.equals(TvContract.RecordedPrograms.CONTENT_URI)) {
                // Recorded program ids come back in an order that depends on the sort, with 42
                // first only for newest-first by start time. A test that sees 42 therefore shows
                // the player asked for the newest recording.
                boolean newestFirst = sort != null && sort.equals("start_time_utc_millis DESC");
                cursor.addRow(new Object[]{newestFirst ? 42 : 41});
                cursor.addRow(new Object[]{newestFirst ? 41 : 42});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Each call the fake system service received, stored as the method name plus the second
     * argument when there is one.
     */
    private final List<String> service = new ArrayList<>();
    /**
     * Captured from createSession so the test can play the input's side of the session, with seq
     * identifying that session in each callback.
     */
    private ITvInputClient client;
    private int seq;
    private MainActivity activity;
    private PlayerInterface rcPlayer;

    @Before
    public void deviceWithDvbInput() throws Exception {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = "com.example.dvb";
        serviceInfo.name = "com.example.dvb.DvbInputService";
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = serviceInfo;
        TvInputInfo input = null;
        // TvInputInfo is built through its 18-parameter constructor, found by its parameter count
        // and made accessible; input stays null if no such constructor exists.
        for (Constructor<?> c : TvInputInfo.class.getDeclaredConstructors()) {
            if (c.getParameterCount() == 18) {
                c.setAccessible(true);
                input = (TvInputInfo) c.newInstance(resolveInfo, INPUT, TvInputInfo.TYPE_TUNER, false, "DVB", 0,
                        null, null, null, null, true, true, 1, null, false, 0, null, null);
            }
        }
        TvInputInfo info = input;
        // Answers getTvInputList with the single input, and getTvInputInfo only for INPUT. Every
        // other method returns null, or the zero or false default of its primitive return type,
        // read from a fresh one-element array.
        ITvInputManager system = (ITvInputManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ITvInputManager.class}, (proxy, method, a) -> {
                    String name = method.getName();
                    service.add(name + (a != null && a.length > 1 ? ":" + a[1] : ""));
                    if (name.equals("createSession")) {
                        client = (ITvInputClient) a[0];
                        seq = (int) a[4];
                    }
                    if (name.equals("getTvInputList")) {
                        return new ArrayList<>(Arrays.asList(info));
                    }
                    if (name.equals("getTvInputInfo")) {
                        return INPUT.equals(a[0]) ? info : null;
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        shadowOf(RuntimeEnvironment.getApplication())
                .setSystemService(Context.TV_INPUT_SERVICE, new TvInputManager(system, 0));
        // The provider is registered under the TV contract's authority so that the player's
        // channel and recording queries reach it.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);

        activity = App.start().get();
        // The page is finished first so events can reach it, and createPlayer(4) switches
        // PlayerManager to a DvbPlayer.
        App.finishPage(activity);
        rcPlayer = (PlayerInterface) App.web(activity).getJavascriptInterface("rcPlayer");
        rcPlayer.createPlayer(4);
    }

    /** Runs the main looper task by task and returns every URL the page was given meanwhile. */
    private String page() {
        StringBuilder urls = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The last loaded URL is recorded after every task, so events sent one after another are
        // not hidden by later ones. Repeated URLs do no harm to the contains checks.
        while (!looper.isIdle()) {
            looper.runOneTask();
            urls.append(App.web(activity).getLastLoadedUrl()).append('\n');
        }
        return urls.toString();
    }

    /** The input creates the session the TvView asked for. */
    private void sessionCreated() throws Exception {
        // Passing the captured seq lets the manager match this creation to the pending session,
        // after which the player can tune.
        client.onSessionCreated(INPUT, new Binder(), null, seq);
        App.idle();
    }

    @Test
    public void setupTunesTheChannelAndItsCallbacksReachThePage() throws Exception {
        assertTrue(PlayerManager.getPlayer() instanceof DvbPlayer);

        rcPlayer.setup(URL, null, null);

        // Setup asks for a session and starts the input's service with a serviceId in lowercase
        // hex without leading zeros, so 233A.1004.01044 becomes 233a.1004.1044.
        assertTrue(service.contains("createSession:" + INPUT));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.example.dvb.DvbInputService", started.getComponent().getClassName());
        assertEquals("233a.1004.1044", started.getStringExtra("serviceId"));
        sessionCreated();
        // The tune to channel 7 is issued only once the session exists.
        assertTrue(service.contains("tune:" + TvContract.buildChannelUri(7)));

        // Video that is unavailable while tuning counts as a start, not as an error.
        client.onVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING, seq);
        String events = page();
        assertTrue(events.contains("playbackStart"));
        assertFalse(events.contains("playbackError"));

        client.onTracksChanged(new ArrayList<>(Arrays.asList(
                new TvTrackInfo.Builder(TvTrackInfo.TYPE_VIDEO, "v").build(),
                new TvTrackInfo.Builder(TvTrackInfo.TYPE_AUDIO, "a2").setLanguage("eng").build(),
                new TvTrackInfo.Builder(TvTrackInfo.TYPE_SUBTITLE, "S1").setLanguage("deu").build(),
                new TvTrackInfo.Builder(TvTrackInfo.TYPE_AUDIO, "A1").setLanguage("bul").build())), seq);
        App.idle();
        // Indices are not positions in the track list: the audio entries are numbered 1 and 2 in
        // their output order, bul then eng, and the subtitle continues at 3.
        assertEquals("{\"audio\":[{\"language\":\"bul\",\"index\":1},{\"language\":\"eng\",\"index\":2}],"
                        + "\"subtitles\":[{\"language\":\"deu\",\"index\":3}],"
                        + "\"video\":{\"width\":1920,\"height\":1080,\"fps\":0,\"aspectRatio\":1}}",
                rcPlayer.getTracksJson());

        // A weak signal ends playback and also reports an error whose data is the reason's name.
        client.onVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL, seq);
        events = page();
        assertTrue(events.contains("playbackFinish"));
        assertTrue(events.contains("'playbackError', eventData = 'WEAK_SIGNAL'"));

        service.clear();
        // A URL with no matching channel makes no service call and leaves channel 7 tuned.
        rcPlayer.setup("dvb://1.2.3", null, null);
        assertTrue(service.isEmpty());
        assertEquals(TvContract.buildChannelUri(7), ((DvbPlayer) PlayerManager.getPlayer()).tunedChannelUri);
    }

    @Test
    public void stopResetsAndTheSameChannelIsTunedAgainAndPlacedUntilDestroyed() throws Exception {
        // Stopping before any setup is allowed, and the video height then reads 0.
        rcPlayer.stop();
        assertEquals(0, rcPlayer.getVideoHeight());
        rcPlayer.setup(URL, null, null);
        sessionCreated();
        client.onVideoAvailable(seq);
        App.idle();

        rcPlayer.stop();
        App.idle();
        service.clear();
        // After a stop, setting up the same channel again creates a fresh session and tunes again
        // instead of reusing the old one.
        rcPlayer.setup(URL, null, null);
        assertTrue(service.contains("createSession:" + INPUT));
        sessionCreated();
        assertTrue(service.contains("tune:" + TvContract.buildChannelUri(7)));

        rcPlayer.setBounds(10, 20, 320, 180, "fit");
        App.idle();
        View tvView = ReflectionHelpers.getField(PlayerManager.getPlayer(), "tvView");
        RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) tvView.getLayoutParams();
        // The bounds become the TvView's margins and size.
        assertEquals(Arrays.asList(10, 20, 320, 180),
                Arrays.asList(placed.leftMargin, placed.topMargin, placed.width, placed.height));
        // Setting bounds after the player is destroyed must not throw.
        PlayerManager.getPlayer().onDestroy();
        rcPlayer.setBounds(0, 0, 320, 180, "fit");
        App.idle();
    }

    @Test
    public void timeShiftPositionsSeekPauseAndFallBackToLive() throws Exception {
        rcPlayer.setup(URL, null, null);
        sessionCreated();
        client.onVideoAvailable(seq);
        App.idle();
        rcPlayer.pause();
        client.onTimeShiftStartPositionChanged(10_000, seq);
        client.onTimeShiftCurrentPositionChanged(25_000, seq);
        App.idle();
        // A pause made before the time-shift positions arrived sends no time-shift pause, and the
        // player still reports that it is playing.
        assertFalse(service.contains("timeShiftPause:0"));
        assertTrue(rcPlayer.isPlaying());
        // Duration is the time-shift window in seconds, (25000 - 10000) / 1000 = 15, and the video
        // height reports the same 15.
        assertEquals(15, rcPlayer.getDuration());
        assertEquals(15, rcPlayer.getVideoHeight());

        service.clear();
        rcPlayer.setup(URL + "?position=15000", null, null);
        // A position inside the window plays the newest recording, id 42 from the newest-first
        // query, and then seeks to that position.
        assertEquals(Arrays.asList("timeShiftPlay:" + TvContract.buildRecordedProgramUri(42),
                "timeShiftSeekTo:15000"), service);

        service.clear();
        rcPlayer.setup(URL + "?position=5000", null, null);
        // A position of 5000 leads to no service call at all.
        assertTrue(service.isEmpty());

        rcPlayer.pause();
        assertFalse(rcPlayer.isPlaying());
        rcPlayer.setup(URL + "?position=15000", null, null);
        // Since the last clear, the only calls are a time-shift pause and a time-shift resume, and
        // the player reports playing again.
        assertEquals(Arrays.asList("timeShiftPause:0", "timeShiftResume:0"), service);
        assertTrue(rcPlayer.isPlaying());
    }
}
