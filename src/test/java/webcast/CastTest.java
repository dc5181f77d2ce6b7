package webcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import rc.webtvapp.rconsulting.bg.mobiletv.CastApplication;
import rc.webtvapp.rconsulting.bg.mobiletv.MainActivity;
import skat.webtvapp.rconsulting.bg.mobiletv.R;
import testutil.App;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * The test only reads this back as the loaded content id, and it must come back unchanged.
     */
    private static final String URL = "http://127.0.0.1/live.m3u8";
    private VideoCastManager cm;

    /** Process singletons would outlive this test's application: each test gets its own. */
    @Before
    public void freshSingletons() throws Exception {
        for (Field field : new Field[] {VideoCastManager.class.getDeclaredField("instance"),
                MediaRouter.class.getDeclaredField("sGlobal")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        ((CastApplication) RuntimeEnvironment.getApplication()).onCreate();
        cm = VideoCastManager.getInstance();
    }

    private static WebCastBridge rcCast(MainActivity activity) {
        // The cast fails with ClassCastException if the name "rcCast" holds an object of some
        // other type.
        return (WebCastBridge) App.web(activity).getJavascriptInterface("rcCast");
    }

    @Test
    public void unconnectedPlayOpensTheRouteChooserAndTheConnectionLoadsItOnceAtItsPosition() {
        MainActivity activity = App.start().get();
        WebCastBridge cast = rcCast(activity);

        cast.play(URL, 75, 0, "undefined", "undefined");
        App.idle();
        // Nothing is connected, so the bridge is expected to open the route chooser dialog instead
        // of loading.
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment"));
        cast.setVolume(50);
        cast.mute(1);
        cast.pause();
        cast.setCurrentPos(5);
        cast.stop();
        cast.disconnect();
        assertEquals(0, cast.getCurrentPos());
        assertEquals(1.0, cm.getVolume(), 0);
        assertFalse(cm.isMute());

        // On connection the play request made earlier is loaded. With duration 0 it loads as a
        // live stream.
        cm.onApplicationConnected(null, "s", true);

        MediaInfo media = cm.getRemoteMediaInformation();
        assertEquals(URL, media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(media.getMetadata().getImages().isEmpty());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cm.getPlaybackStatus());
        // Robolectric's clock does not move unless idled, so no playing time is added: 75 s gives
        // exactly 75000 ms.
        assertEquals(75000, cm.getCurrentMediaPosition());

        cast.stop();
        cast.disconnect();
        // A second connection after stop and disconnect finds nothing left to load, so the player
        // stays idle.
        cm.onApplicationConnected(null, "s2", true);
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cm.getPlaybackStatus());
    }

    @Test
    public void connectedCallsDriveTheRemotePlayer() {
        MainActivity activity = App.start().get();
        WebCastBridge cast = rcCast(activity);
        cm.onRouteAvailabilityChanged(true);
        cm.onApplicationConnected(null, "s", true);

        // Here the duration is 90, so the media is a buffered stream lasting 90000 ms. The title
        // keeps its quotes unchanged.
        cast.play(URL, 75, 90, "News \"1\"", "http://127.0.0.1/i.png");

        MediaInfo media = cm.getRemoteMediaInformation();
        assertEquals(URL, media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals(90000, media.getStreamDuration());
        assertEquals("News \"1\"", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(activity.getString(R.string.app_name), media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("http://127.0.0.1/i.png", media.getMetadata().getImages().get(0).getUrl().toString());
        // After 999 ms of play the position is 75000 + 999 = 75999 ms. getCurrentPos reports whole
        // seconds, so it returns 75.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(75, cast.getCurrentPos());

        cast.pause();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cm.getPlaybackStatus());
        assertEquals(75, cast.getCurrentPos());
        cast.setCurrentPos(10);
        cast.play();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cm.getPlaybackStatus());
        assertEquals(75, cast.getCurrentPos());
        cast.setCurrentPos(10);
        assertEquals(10, cast.getCurrentPos());
        cast.setVolume(50);
        // The bridge takes volume in percent: 50 becomes 0.5.
        assertEquals(0.5, cm.getVolume(), 1e-9);
        cast.mute(1);
        assertTrue(cm.isMute());
        cast.mute(0);
        assertFalse(cm.isMute());

        // A new play replaces the loaded media. Duration 0 makes it live, empty strings give an
        // empty title and no images, and the position starts at 0.
        cast.play(URL + "?2", 0, 0, "", "");
        media = cm.getRemoteMediaInformation();
        assertEquals(URL + "?2", media.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(media.getMetadata().getImages().isEmpty());
        assertEquals(0, cast.getCurrentPos());

        cast.stop();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cm.getPlaybackStatus());
        // Once stopped, neither pause nor play moves the player out of idle.
        cast.pause();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cm.getPlaybackStatus());
        cast.play();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, cm.getPlaybackStatus());
        cast.disconnect();
        assertFalse(cm.isConnected());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void availabilityAndConnectionCallbacksReachThePlayer() throws Exception {
        // The route is reported available before the activity starts, and the activity is expected
        // to show it as soon as it appears.
        cm.onRouteAvailabilityChanged(true);
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        WebCastBridge cast = rcCast(activity);
        View button = activity.findViewById(R.id.media_route_button);
        assertEquals(1, cast.hasCastDeviceAvailable());
        assertEquals(View.VISIBLE, button.getVisibility());

        cm.onRouteAvailabilityChanged(false);
        assertEquals(0, cast.hasCastDeviceAvailable());
        // Losing the route hides the button with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, button.getVisibility());
        cm.onRouteAvailabilityChanged(true);
        assertEquals(View.VISIBLE, button.getVisibility());

        Field field = BaseCastManager.class.getDeclaredField("consumers");
        field.setAccessible(true);
        VideoCastConsumerImpl consumer = ((List<VideoCastConsumerImpl>) field.get(cm)).get(0);
        consumer.onConnectionSuspended(1);
        assertEquals(activity.getString(R.string.cast_connection_temp_lost), ShadowToast.getTextOfLatestToast());
        consumer.onConnectivityRecovered();
        assertEquals(activity.getString(R.string.cast_connection_recovered), ShadowToast.getTextOfLatestToast());

        // Once the activity is destroyed, the availability change no longer reaches the bridge,
        // which still reports 1.
        controller.destroy();
        cm.onRouteAvailabilityChanged(false);
        assertEquals(1, cast.hasCastDeviceAvailable());
    }
}
