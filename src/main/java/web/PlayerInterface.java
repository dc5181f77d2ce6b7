/*
 * Bridges a WebView page to the app's video player. The page calls the annotated methods, and most
 * of them look up PlayerManager's current player on each call and forward to it. Player callbacks
 * come back to the page as PlaybackEvent names sent through the JsEventDispatcher. Listener wiring
 * is redone whenever PlayerManager reports a ready player, so a player created later through
 * createPlayer still reports to the page. A few methods skip the player and go to DeviceUtils for
 * device data, recommendations and lookups.
 */
package web;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceUtils;
import app.dvb.PlayerManager;
import app.log.Logger;
import player.api.Player2;
import player.api.ReadyListener;
import player.events.PlaybackEvent;

/**
 * The page's window.rcPlayer: hands the page's calls on to PlayerManager's current player and
 * passes the player's events back to the page as PlaybackEvent names.
 */
public class PlayerInterface implements ReadyListener, Player2.PreparedListener, Player2.PlaybackListener,
        Player2.PlayerControlListener, Player2.InfoListener {
    private static final String TAG = "PlayerInterface";

    /**
     * Kept only to hand to DeviceUtils when the device info JSON is built.
     */
    private final Activity activity;
    private final JsEventDispatcher dispatcher;

    public PlayerInterface(Activity activity, JsEventDispatcher dispatcher, ViewGroup container) {
        this.activity = activity;
        this.dispatcher = dispatcher;
        // Registering first and then calling onReady directly covers both cases: a player that
        // already exists gets the listeners now, and any later one gets them when PlayerManager
        // signals it is ready.
        PlayerManager.addReadyListener(this);
        onReady();
    }

    /** A new player gets the listeners again. */
    @Override
    public void onReady() {
        Player2 player = PlayerManager.getPlayerOrCreate(false);
        // With no player yet, nothing is wired, and the listeners wait for the next onReady.
        if (player != null) {
            player.setPreparedListener(this);
            player.setPlaybackListener(this);
            player.setControlListener(this);
            player.setInfoListener(this);
        }
    }

    @Override
    public void onPrepared() {
        dispatcher.dispatchEvent(PlaybackEvent.PLAYBACK_START);
    }

    @Override
    public void onFinish() {
        dispatcher.dispatchEvent(PlaybackEvent.PLAYBACK_FINISH);
    }

    /**
     * Pausing is reported to the page as BUFFER_EMPTY, and onPlay as PLAYBACK_RESTORE, rather than
     * as separate pause or play events.
     */
    @Override
    public void onPause() {
        dispatcher.dispatchEvent(PlaybackEvent.BUFFER_EMPTY);
    }

    @Override
    public void onPlay() {
        dispatcher.dispatchEvent(PlaybackEvent.PLAYBACK_RESTORE);
    }

    @Override
    public void onInfo(String data) {
        // Unlike the other callbacks, this one carries data. The info text goes out as the payload
        // of the PLAYBACK_ERROR event name, so every info message reaches the page as an error.
        dispatcher.callJs(PlaybackEvent.PLAYBACK_ERROR.getValue(), data);
    }

    /**
     * Looked up afresh on every call, so page calls reach whichever player PlayerManager holds
     * now, including one just swapped in by createPlayer.
     */
    private Player2 player() {
        return PlayerManager.getPlayer();
    }

    /**
     * The WebView calls methods marked JavascriptInterface on its own background thread, not on
     * the UI thread.
     */
    @JavascriptInterface
    public void createPlayer(int type) {
        PlayerManager.createPlayer(type);
    }

    @JavascriptInterface
    public boolean setSource(String url, String title) {
        // Goes through PlayerManager rather than the current player, and returns PlayerManager's
        // success flag to the page.
        return PlayerManager.setSource(url, title);
    }

    @JavascriptInterface
    public void setup(String url, String drm, String drmLicense) {
        player().setup(url, drm, drmLicense);
    }

    @JavascriptInterface
    public void setDataSource(String url) {
        player().setDataSource(url);
    }

    @JavascriptInterface
    public void pause() {
        player().pause();
    }

    @JavascriptInterface
    public void resume() {
        player().resume();
    }

    @JavascriptInterface
    public void stop() {
        player().stop();
    }

    @JavascriptInterface
    public void reset() {
        player().reset();
    }

    @JavascriptInterface
    public void setBounds(int left, int top, int width, int height, String fit) {
        player().setBounds(left, top, width, height, fit);
    }

    @JavascriptInterface
    public String getTracksJson() {
        return player().getTracksJson();
    }

    @JavascriptInterface
    public void setAudioTrack(int index) {
        player().setAudioTrack(index);
    }

    @JavascriptInterface
    public void setSubtitleTrack(int index) {
        player().setSubtitleTrack(index);
    }

    @JavascriptInterface
    public void setVideoTrack(int index) {
        player().setVideoTrack(index);
    }

    @JavascriptInterface
    public int getCurrentPosition() {
        return player().getCurrentPosition();
    }

    @JavascriptInterface
    public int getDuration() {
        return player().getDuration();
    }

    @JavascriptInterface
    public int getVideoWidth() {
        return player().getVideoWidth();
    }

    @JavascriptInterface
    public int getVideoHeight() {
        return player().getVideoHeight();
    }

    @JavascriptInterface
    public boolean isPlaying() {
        return player().isPlaying();
    }

    @JavascriptInterface
    public String getUrl() {
        return player().getUrl();
    }

    @JavascriptInterface
    public String getTitle() {
        return player().getTitle();
    }

    @JavascriptInterface
    public String buildDeviceInfoJson(boolean fastStop) {
        return DeviceUtils.buildDeviceInfoJson(activity, fastStop);
    }

    @JavascriptInterface
    public void addRecommendation(String json) {
        // Malformed JSON from the page is only logged, and the page gets no error back.
        try {
            DeviceUtils.addRecommendation(new JSONObject(json));
        } catch (JSONException e) {
            Logger.getInstance().error(TAG, e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public String lookupValue(long reprocessDelayMs, String reason) {
        return DeviceUtils.lookupValue(reprocessDelayMs, reason);
    }
}
