/*
 * Checks that connectivity broadcasts reach both the page and the player. change() installs an
 * active NetworkInfo on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION and idles
 * the main looper so the registered receiver runs. The page's last javascript: URL must then name
 * the kind of connection, and the ExoPlayerEngine's private connectionType field must hold the
 * matching type. Further tests show that a paused or stalled stream is set up and played again
 * when the connection returns, and that changes are ignored while the activity is paused.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.dvb.ExoPlayerEngine;
import app.dvb.PlayerManager;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import testutil.App;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private static NetworkInfo info(int type, boolean connected) {
        // Both the detailed state and the coarse state follow the connected flag; the subtype is 0
        // and the network is marked available.
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static void change(NetworkInfo active) {
        Context app = RuntimeEnvironment.getApplication();
        // Passing null as the active network stands for no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.idle();
    }

    private static int playerConnectionType() throws Exception {
        Field field = ExoPlayerEngine.class.getDeclaredField("connectionType");
        field.setAccessible(true);
        // Reads the field on whatever player is current. getInt throws IllegalArgumentException
        // unless PlayerManager's player is an ExoPlayerEngine.
        return field.getInt(PlayerManager.getPlayer());
    }

    @Test
    public void eachChangeReachesThePageAndThePlayer() throws Exception {
        MainActivity activity = App.start().get();
        App.finishPage(activity);
        // Each row holds the active network, the word the page must see and the type the player
        // must hold. A null network and a disconnected Wi-Fi both give noConnection and -1.
        // TYPE_MOBILE_HIPRI reports cellularConnection to the page, yet the player keeps the HIPRI
        // type itself.
        Object[][] cases = {
                {info(ConnectivityManager.TYPE_WIFI, true), "wifiConnection", ConnectivityManager.TYPE_WIFI},
                {info(ConnectivityManager.TYPE_MOBILE, true), "cellularConnection", ConnectivityManager.TYPE_MOBILE},
                {info(ConnectivityManager.TYPE_ETHERNET, true), "ethernetConnection", ConnectivityManager.TYPE_ETHERNET},
                {null, "noConnection", -1},
                {info(ConnectivityManager.TYPE_MOBILE_HIPRI, true), "cellularConnection", ConnectivityManager.TYPE_MOBILE_HIPRI},
                {info(ConnectivityManager.TYPE_WIFI, false), "noConnection", -1},
        };
        for (Object[] c : cases) {
            change((NetworkInfo) c[0]);

            String url = App.web(activity).getLastLoadedUrl();
            assertTrue(url, url.startsWith("javascript:") && url.contains("'" + c[1] + "'"));
            // c[2] is a boxed Integer, so the int result is boxed too and the two are compared
            // with equals.
            assertEquals(c[2], playerConnectionType());
        }
    }

    @Test
    public void aStalledStreamIsSetUpAgainWhenTheConnectionReturns() throws Exception {
        MainActivity activity = App.start().get();
        App.finishPage(activity);
        PlayerInterface rcPlayer = (PlayerInterface) App.web(activity).getJavascriptInterface("rcPlayer");
        rcPlayer.setup(App.dashManifest("PT1H"), null, null);
        App.awaitEvent(activity, "playbackStart");
        // The stream is paused before the connection drops, yet the reconnect below must restart
        // playback rather than leave it paused.
        rcPlayer.pause();

        change(null);
        assertFalse(rcPlayer.isPlaying());

        change(info(ConnectivityManager.TYPE_WIFI, true));
        App.awaitEvent(activity, "playbackStart");
        assertTrue(rcPlayer.isPlaying());
    }

    @Test
    public void aStreamStalledPastTheRebufferTimerIsSetUpAgainWhenTheConnectionReturns() throws Exception {
        MainActivity activity = App.start().get();
        App.finishPage(activity);
        PlayerInterface rcPlayer = (PlayerInterface) App.web(activity).getJavascriptInterface("rcPlayer");
        // subtitles with segments for the first ten seconds only: the stream stalls further on
        File dir = Files.createTempDirectory("subtitled").toFile();
        // Segment numbers start at 1, so files 1 to 5, two seconds each, cover seconds 0 to 10;
        // every later segment is missing.
        for (int n = 1; n <= 5; n++) {
            Files.write(new File(dir, n + ".vtt").toPath(), "WEBVTT\n\n".getBytes());
        }
        File mpd = new File(dir, "stream.mpd");
        Files.write(mpd.toPath(), ("<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' type='static' minBufferTime='PT2S'"
                + " mediaPresentationDuration='PT1H'><Period><AdaptationSet mimeType='text/vtt' lang='bul'>"
                + "<Representation id='t' bandwidth='1000'><SegmentTemplate media='$Number$.vtt' duration='2'/>"
                + "</Representation></AdaptationSet></Period></MPD>").getBytes());
        rcPlayer.setup(mpd.toURI().toString(), null, null);
        App.awaitEvent(activity, "playbackStart");
        rcPlayer.setVideoTrack(1800);
        // Waits until the buffer runs dry on the missing segments before the connection is
        // dropped.
        App.awaitEvent(activity, "bufferEmpty");

        change(null);
        // A loss and then a Wi-Fi connection must set the stalled stream up again, which then
        // reports playbackStart.
        change(info(ConnectivityManager.TYPE_WIFI, true));
        App.awaitEvent(activity, "playbackStart");
    }

    @Test
    public void changesAreHeardOnlyWhileTheActivityIsResumed() throws Exception {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        App.finishPage(activity);

        // While the activity is paused, the broadcast must not reach it. The page keeps the
        // onPageFinished script from finishPage, and the player keeps 0 instead of TYPE_ETHERNET.
        controller.pause();
        change(info(ConnectivityManager.TYPE_ETHERNET, true));
        assertTrue(App.web(activity).getLastLoadedUrl().contains("onPageFinished"));
        assertEquals(0, playerConnectionType());

        // After resume, the same change is heard by both the page and the player.
        controller.resume();
        change(info(ConnectivityManager.TYPE_ETHERNET, true));
        assertTrue(App.web(activity).getLastLoadedUrl().contains("ethernetConnection"));
        assertEquals(ConnectivityManager.TYPE_ETHERNET, playerConnectionType());
    }
}
