/*
 * Robolectric tests that drive the player types through the Player2 interface that PlayerManager
 * hands out. Each player is created by a type number, its SurfaceView is taken from the activity's
 * background container, and its media is registered with ShadowMediaPlayer by media(). Time only
 * moves when App.idle() or elapse() runs the main looper, so each assertion sees only the UI work
 * queued before it. Other tests check clipping of an off-screen view, a player created off the UI
 * thread, and the DRM setup paths, whose log lines are captured by a local HTTP server.
 */
package app.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.device.DisplayInfo;
import app.device.VideoRect;
import app.log.Logger;
import app.log.VolleyQueue;
import dvb.AlternatePlayer;
import player.api.Player2;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;
import testutil.App;

@RunWith(RobolectricTestRunner.class)
public class PlayerTypesTest {

    @Test
    public void surfacePlayerPlaysThroughPlayer2() {
        // Type 2 must be a SurfacePlayer that reports the error as constant names and whose error
        // also fires the playback listener, so the finish count goes from 1 to 2.
        playsThroughPlayer2(2, SurfacePlayer.class, "MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO", 2);
    }

    @Test
    public void alternatePlayerPlaysThroughPlayer2() {
        // Type 3 reports the same error as raw numbers (MEDIA_ERROR_UNKNOWN is 1 and
        // MEDIA_ERROR_IO is -1004), and its finish count stays at 1.
        playsThroughPlayer2(3, AlternatePlayer.class, "MEDIA_ERROR:1, -1004", 1);
    }

    /**
     * Runs one scenario for a player type: preparing, querying, pausing, placing, finishing, an
     * error, restarting and replacement. The error text and finish count are what differ between
     * types.
     */
    private void playsThroughPlayer2(int type, Class<?> kind, String error, int finishesAfterError) {
        MainActivity activity = App.start().get();
        ViewGroup container = activity.findViewById(R.id.background);
        String url = media("http://127.0.0.1/type" + type + ".mp4");
        PlayerManager.createPlayer(type);
        Player2 player = PlayerManager.getPlayer();
        assertTrue(kind.isInstance(player));
        // The scenario expects getVideoWidth to report the type number passed to createPlayer.
        assertEquals(type, player.getVideoWidth());
        // After createPlayer, the player's SurfaceView is the container's first child, and later
        // steps place it and check that it is detached.
        SurfaceView view = (SurfaceView) container.getChildAt(0);
        // The counters are one-element arrays so the listener lambdas can change them.
        int[] prepared = {0};
        int[] finished = {0};
        List<String> errors = new ArrayList<>();
        player.setPreparedListener(() -> prepared[0]++);
        player.setPlaybackListener(() -> finished[0]++);
        player.setInfoListener(errors::add);

        // The data source is set before the surface exists, so position stays 0 and nothing is
        // prepared until createSurface and idle let preparation run.
        player.setDataSource(url);
        assertEquals(0, player.getCurrentPosition());
        App.createSurface(view);
        App.idle();
        assertEquals(1, prepared[0]);
        assertEquals(1, player.getCurrentPosition());
        assertEquals("{\"audio\":[],\"subtitles\":[]}", player.getTracksJson());
        // Five simulated seconds pass, after which getDuration is expected to read 5.
        elapse(5);
        assertEquals(5, player.getDuration());
        assertEquals(120, player.getVideoHeight());
        // After setVideoTrack(60) and an idle, getDuration is expected to read 60.
        player.setVideoTrack(60);
        App.idle();
        assertEquals(60, player.getDuration());

        // After pause, position reads 2 and duration drops to 0.
        player.pause();
        assertEquals(2, player.getCurrentPosition());
        assertEquals(0, player.getDuration());
        player.setBounds(10, 20, 320, 120, "zoom");
        // The view must sit exactly where VideoRect.layout puts a 1.7777 aspect video for these
        // bounds, "zoom" mode and this display.
        App.assertPlacedAt(view, VideoRect.layout(1.7777f, 10, 20, 320, 120, "zoom", DisplayInfo.from(activity)));
        assertEquals(10, ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        player.resume();
        App.idle();
        assertTrue(player.isPlaying());

        // After setVideoTrack(119) and two more seconds, the playback listener must have fired
        // exactly once.
        player.setVideoTrack(119);
        App.idle();
        elapse(2);
        assertEquals(1, finished[0]);
        assertEquals(2, player.getCurrentPosition());
        // The error is raised on the MediaPlayer held inside MediaPlayerBase, because that is
        // where the player's listeners are registered.
        shadowOf(((MediaPlayerBase) player).mediaPlayer)
                .invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(Collections.singletonList(error), errors);
        assertEquals(finishesAfterError, finished[0]);

        // Setting the same URL again after the error must start playing once the looper idles.
        player.setDataSource(url);
        App.idle();
        assertTrue(player.isPlaying());
        player.stop();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        // Type -1 must give an ExoPlayerEngine, and replacing the player must remove the old
        // SurfaceView from the container.
        PlayerManager.createPlayer(-1);
        assertTrue(PlayerManager.getPlayer() instanceof ExoPlayerEngine);
        assertNull(view.getParent());
    }

    @Test
    public void surfacePlayerClipsTheSideThatIsOffScreen() {
        MainActivity activity = App.start().get();
        PlayerManager.createPlayer(2);
        // The left edge is 100 pixels off-screen, so the clip must start 100 pixels into the view,
        // while the on-screen top edge is not clipped.
        PlayerManager.getPlayer().setBounds(-100, 20, 320, 120, "fit");
        Rect clip = ((ViewGroup) activity.findViewById(R.id.background)).getChildAt(0).getClipBounds();
        assertEquals(100, clip.left);
        assertEquals(0, clip.top);
    }

    @Test
    public void aPlayerMadeOffTheUiThreadLeavesTheLockToTheUiThread() throws Exception {
        App.start();
        // Destroying the player first means the maker thread really has to build one, not return
        // the existing player.
        PlayerManager.destroyPlayer();
        Thread maker = new Thread(() -> PlayerManager.createPlayer(2));
        maker.start();
        // Busy-waits until the main looper has queued work, which is taken as the sign that the
        // maker has posted its UI-thread task.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(1);
        }
        // the maker now waits for its task on the UI thread; another caller must not wait for it
        Thread asker = new Thread(() -> PlayerManager.getPlayerOrCreate(false));
        asker.start();
        // The asker gets two seconds; if it is still alive then, it was blocked behind the maker.
        asker.join(2000);
        boolean free = !asker.isAlive();
        if (free) {
            // A caller that returned must already see a player.
            assertNotNull(PlayerManager.getPlayer());
        }
        // Running the queued UI task lets the maker finish before the flag is asserted, so a
        // failure does not leave threads waiting.
        App.idle();
        maker.join(2000);
        assertTrue(free);
        // Type 2 must yield a SurfacePlayer once the maker's task has run.
        assertTrue(PlayerManager.getPlayer() instanceof SurfacePlayer);
    }

    @Test
    public void widevineSetupRunsDrmManagerAndPlaysOnAnUnprovisionedHost() throws Exception {
        // Server handler threads add to this list while the test reads it, so it is synchronized.
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records path plus decoded query, e.g. "/log app=test&..."; String.valueOf turns a
            // missing query into "null" instead of failing.
            hits.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(
                    String.valueOf(exchange.getRequestURI().getRawQuery()), "UTF-8"));
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = App.start().get();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Logger lines now go as requests to /log on this server, where the handler records
            // them.
            Logger.getInstance().init(VolleyQueue.getInstance(activity), base + "/log?app=test");
            String url = media("http://127.0.0.1/drm.mp4");
            PlayerManager.createPlayer(2);
            Player2 player = PlayerManager.getPlayer();
            App.createSurface((SurfaceView) ((ViewGroup) activity.findViewById(R.id.background)).getChildAt(0));
            // The Robolectric host is not DRM-provisioned, which is the case the test name
            // describes.
            assertFalse(new DrmManager(activity).isProvisioned());

            // Widevine setup on an unprovisioned host must still end up playing.
            player.setup(url, "widevine", base + "/license");
            App.idle();
            assertTrue(player.isPlaying());
            player.setup(url, "playready", base + "/license");

            // Log lines are sent asynchronously, so this polls for up to ten seconds for both
            // expected messages.
            long end = System.currentTimeMillis() + 10_000;
            while ((logged(hits, "Unknown drm type:playready") == null
                    || logged(hits, "SurfacePlayer:Device not drm provisioned") == null) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertNotNull(logged(hits, "SurfacePlayer:Device not drm provisioned"));
            assertNotNull(logged(hits, "SurfacePlayer:Unknown drm type:playready"));
            // No request may reach the license URL in either setup.
            assertNull(logged(hits, "/license"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Streaming a synchronizedList is not synchronized on its own, so the list's lock is held
     * while searching.
     */
    private static String logged(List<String> hits, String text) {
        synchronized (hits) {
            return hits.stream().filter(hit -> hit.contains(text)).findFirst().orElse(null);
        }
    }

    private static String media(String url) {
        // Registers the URL with ShadowMediaPlayer as a 120,000 ms clip with no preparation delay;
        // without it the shadow player would not accept the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120_000, 0));
        return url;
    }

    private static void elapse(int seconds) {
        // Advances the main looper's clock by the given seconds and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
