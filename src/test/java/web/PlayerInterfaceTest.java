/*
 * Drives the player through the rcPlayer JavaScript interface as the page would, and follows the
 * results through the events the page receives. The default player is exercised with generated
 * DASH manifests: play, pause, resume, stop, track data and video placement, then a missing file
 * and a stream that ends. A SurfacePlayer made by the page is driven with a shadow MediaPlayer and
 * must report its errors and its finish.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.device.DisplayInfo;
import app.device.VideoRect;
import app.dvb.PlayerManager;
import app.dvb.SurfacePlayer;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;
import testutil.App;

@RunWith(RobolectricTestRunner.class)
public class PlayerInterfaceTest {
    private MainActivity activity;
    private PlayerInterface rcPlayer;

    /**
     * Every test calls this first. The interface is looked up only after finishPage, from which
     * point the page receives events.
     */
    private void startPage() {
        activity = App.start().get();
        App.finishPage(activity);
        rcPlayer = (PlayerInterface) App.web(activity).getJavascriptInterface("rcPlayer");
    }

    @Test
    public void aStreamPlaysPausesSeeksResumesStopsAndIsPlaced() throws Exception {
        startPage();

        rcPlayer.setup(App.dashManifest("PT1H"), null, null);
        App.awaitEvent(activity, "playbackStart");

        assertTrue(rcPlayer.isPlaying());
        JSONArray audio = new JSONObject(rcPlayer.getTracksJson()).getJSONArray("audio");
        assertEquals(2, audio.length());
        // The manifest's three-letter codes eng and bul come back as two-letter languages, in
        // manifest order.
        assertEquals("en", audio.getJSONObject(0).getString("language"));
        assertEquals("bg", audio.getJSONObject(1).getString("language"));

        rcPlayer.pause();
        assertFalse(rcPlayer.isPlaying());
        rcPlayer.setVideoTrack(90);
        assertEquals(90, rcPlayer.getDuration());
        rcPlayer.resume();
        assertTrue(rcPlayer.isPlaying());

        rcPlayer.setBounds(30, 40, 200, 150, "zoom");
        SurfaceView video = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.background)).getChildAt(0);
        // The expected placement comes from VideoRect.layout with the same bounds, fit mode and
        // display. The top margin is also checked directly against the value passed to setBounds.
        App.assertPlacedAt(video, VideoRect.layout(1.7777f, 30, 40, 200, 150, "zoom", DisplayInfo.from(activity)));
        assertEquals(40, ((RelativeLayout.LayoutParams) video.getLayoutParams()).topMargin);

        rcPlayer.stop();
        // After stop, resume must not start playback again.
        rcPlayer.resume();
        assertFalse(rcPlayer.isPlaying());
    }

    @Test
    public void aMissingStreamReachesThePageAsErrorAndAShortOneFinishes() throws Exception {
        startPage();

        rcPlayer.setup(new File("missing.mpd").getAbsoluteFile().toURI().toString(), null, null);
        // awaitEvent returns the URL that carries the event, so its event data can be checked.
        assertTrue(App.awaitEvent(activity, "androidError").contains("eventData = 'Source error'"));

        rcPlayer.setup(App.dashManifest("PT1S"), null, null);
        App.awaitEvent(activity, "playbackStart");
        // A one-second manifest must start and then finish on its own.
        App.awaitEvent(activity, "playbackFinish");
    }

    @Test
    public void aSurfacePlayerMadeByThePageReportsToThePage() throws Exception {
        startPage();
        AtomicReference<MediaPlayer> made = new AtomicReference<>();
        // Captures the MediaPlayer that the SurfacePlayer creates, so an error can be raised on it
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.set(player));
        String url = "file:///live.ts";
        // Shadow media players prepare only sources registered with media info; this one lasts 60
        // 000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));

        rcPlayer.createPlayer(2);
        assertTrue(PlayerManager.getPlayer() instanceof SurfacePlayer);
        SurfaceView video = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.background)).getChildAt(0);
        // Gives the SurfaceView's callbacks a surface before the stream is set up.
        App.createSurface(video);
        rcPlayer.setup(url, null, null);
        App.awaitEvent(activity, "playbackStart");
        assertTrue(rcPlayer.isPlaying());

        shadowOf(made.get()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        // Runs just the one posted task, so the check sees the error event before a later event
        // such as playbackFinish replaces it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(App.web(activity).getLastLoadedUrl()
                .contains("eventType = 'playbackError', eventData = 'MEDIA_ERROR_SERVER_DIED, MEDIA_ERROR_IO'"));
        App.awaitEvent(activity, "playbackFinish");
    }
}
