/*
 * Exposes a CastPlayer to JavaScript in a WebView. Each @JavascriptInterface method forwards to
 * one player method and uses ints instead of booleans in both directions. The play overload maps
 * the JavaScript string "undefined" to empty or null values. The bridge also returns the Firebase
 * messaging token, cached after the first successful fetch.
 */
package webcast;

import android.webkit.JavascriptInterface;

import app.log.Logger;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class WebCastBridge {

    private CastPlayer player;
    private String deviceToken;
    private final String logTag = getClass().getSimpleName();

    public WebCastBridge(CastPlayer player) {
        this.player = player;
        // Starting empty makes the first getFirebaseDeviceToken call start a fetch; the value
        // stays empty until a fetch succeeds.
        deviceToken = "";
    }

    @JavascriptInterface
    public void disconnect() {
        player.stopCasting();
    }

    @JavascriptInterface
    public int getCurrentPos() {
        return player.getCurrentPosition();
    }

    @JavascriptInterface
    public String getFirebaseDeviceToken() {
        // The token is fetched asynchronously; the first call returns the cached (possibly empty) value.
        if(deviceToken.isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                // The listener runs after the call has returned. Storing the token
                                // here makes later calls return it without fetching; each call
                                // made while it is still empty starts another fetch.
                                WebCastBridge.this.deviceToken = token;
                            }
                            else
                                Logger.getInstance().debug(logTag, task.getException().getMessage());
                        }
                    });
        }

        return deviceToken;
    }

    @JavascriptInterface
    public int hasCastDeviceAvailable() {
        Logger.getInstance().debug(logTag,"Cast Device Check");
        // Returns 1 when a route is available and 0 otherwise.
        return player.isCastAvailable()?1:0;
    }

    @JavascriptInterface
    public void mute(int volume) {
        // Any positive value mutes and 0 or less unmutes, so mute(1) calls setMuted(true).
        player.setMuted(volume > 0);
    }

    @JavascriptInterface
    public void pause() {
        player.pausePlayback();
    }

    @JavascriptInterface
    public void play() {
        player.resumePlayback();
    }

    @JavascriptInterface
    public void setCurrentPos(int seconds) {
        player.seekTo(seconds);
    }

    @JavascriptInterface
    public void setVolume(int volume) {
        player.setVolume(volume);
    }

    @JavascriptInterface
    public void stop() {
        player.stopPlayback();
    }

    @JavascriptInterface
    public void play(String url, final int currentSeconds, int durationSeconds, String title, String imagePath) {

        String _title = title;
        // Null, "undefined" and empty titles all become "", so the player's null-title default is
        // never reached from here.
        if (title == null || title.equals("undefined") || title.length() == 0) {
            _title = "";
        }

        String _imagePath = imagePath;
        // Only the exact string "undefined" becomes null; an empty path is passed on, and
        // loadMedia skips it by its length check.
        if ("undefined".equals(imagePath)) {
            _imagePath = null;
        }

        player.loadMedia(url, currentSeconds, durationSeconds, _title, _imagePath);
    }
}
