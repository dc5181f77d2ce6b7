/*
 * Controls a Cast receiver for the app. It builds HLS media with a title, the app name as subtitle
 * and optional artwork, and forwards pause, resume, seek, mute, volume and stop to the shared
 * VideoCastManager. Callers pass whole seconds and a 0 to 100 volume, which are converted to
 * milliseconds and a 0.0 to 1.0 fraction before each manager call. The consumer from
 * createConsumer is registered in the constructor and removed by release. Its callbacks keep
 * castAvailable and the route button in step and load any pending media once a session connects.
 * Exceptions inside the try blocks are logged and not passed to callers.
 */
package webcast;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import app.log.Logger;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import skat.webtvapp.rconsulting.bg.mobiletv.R;

/**
 * Wraps the companion library's VideoCastManager singleton. A load made while not connected is kept
 * in pendingMedia, with its position, so that it can be played once a session connects.
 */
public class CastPlayer {
    /**
     * Tag passed to every Logger call, here "CastPlayer".
     */
    private final String logTag = getClass().getSimpleName();
    private AppCompatActivity activity;
    /**
     * Media waiting for a connection; null once a loadMedia call on the manager has succeeded.
     */
    private MediaInfo pendingMedia;
    /**
     * Start position in milliseconds for pendingMedia, set by loadMedia from seconds.
     */
    private int pendingPosition;
    /**
     * Last media information read from the receiver, refreshed on each metadata update.
     */
    private MediaInfo remoteMedia;
    private MediaRouteButton routeButton;
    private VideoCastConsumerImpl castConsumer;
    private VideoCastManager castManager;
    /**
     * Cached availability read by isCastAvailable, so callers never query the manager directly.
     */
    private boolean castAvailable;

    public CastPlayer(AppCompatActivity activity, MediaRouteButton button) {
        this.activity = activity;
        this.routeButton = button;

        BaseCastManager.checkGooglePlayServices(activity);
        // getInstance returns the process-wide manager, which must already be initialized before
        // this constructor runs.
        castManager = VideoCastManager.getInstance();
        // The consumer must exist before it is registered on the next line, otherwise a null
        // consumer would be added.
        createConsumer();
        castManager.addVideoCastConsumer(castConsumer);
        // Availability is read here to set the route button's visibility. Later changes update
        // castAvailable and toggle the button.
        castAvailable = castManager.isAnyRouteAvailable();
        routeButton.setVisibility(castAvailable ?
                View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Activity.runOnUiThread runs the action at once on the UI thread, or posts it there from any
     * other thread, such as a JavaScript bridge thread.
     */
    private void runOnMainThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    /**
     * Builds the anonymous consumer whose callbacks read and write this object's fields:
     * pendingMedia, pendingPosition, castAvailable, remoteMedia and routeButton.
     */
    private void createConsumer() {
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata,
                                               String sessionId, boolean wasLaunched) {
                // This and onConnected both play the pending media from the position given to
                // loadMedia; whichever comes first clears it.
                if (pendingMedia != null) {
                    try {
                        // The second argument starts playback as soon as the media loads, at
                        // pendingPosition milliseconds.
                        castManager.loadMedia(pendingMedia, true, pendingPosition);
                        // Cleared only after a successful load, so after an exception the media
                        // stays pending for the next connection callback.
                        pendingMedia = null;
                    } catch (Exception e) {
                        Logger.getInstance().error(logTag,e.toString());
                    }
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Logger.getInstance().debug(logTag,"onApplicationDisconnected() is reached with errorCode: " + errorCode);
            }

            @Override
            public void onCastAvailabilityChanged(boolean castPresent) {
                castAvailable = castPresent;
                // INVISIBLE hides the button but keeps its space in the layout.
                routeButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onConnected() {
                if (pendingMedia != null) {
                    try {
                        castManager.loadMedia(pendingMedia, true, pendingPosition);
                        pendingMedia = null;
                    } catch (Exception e) {
                        Logger.getInstance().error(logTag,e.toString());
                    }
                }
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Both connection toasts use LENGTH_LONG and string resources, so their text
                // follows the device locale.
                Toast.makeText(activity,
                        activity.getString(R.string.cast_connection_temp_lost),
                        Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onConnectivityRecovered() {
                Toast.makeText(activity,
                        activity.getString(R.string.cast_connection_recovered),
                        Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onDisconnected() {
                Logger.getInstance().debug(logTag,"onDisconnected() is reached");
            }

            @Override
            public void onFailed(int resourceId, int statusCode) {

            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
                try {
                    // Only the field is updated; no listener is notified here.
                    remoteMedia = castManager.getRemoteMediaInformation();
                } catch (Exception e) {
                    Logger.getInstance().error(logTag,e.toString());
                }
            }
        };
    }

    /**
     * Ends the whole cast session. Playback is stopped first, then the media session is cleared,
     * then the receiver application is stopped.
     */
    public void stopCasting() {
        try {
            // Keep stopping until the remote player reports idle.
            while (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE)
            {
                castManager.stop();
                // Polls every 200 ms on the calling thread until the status reads idle, so this
                // call blocks for as long as stopping takes.
                Thread.sleep(200);
            }

            castManager.clearMediaSession();
            castManager.stopApplication();
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    /**
     * Returns the remote playback position in whole seconds.
     */
    public int getCurrentPosition() {
        if (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE) {
            try  {
                long position = castManager.getCurrentMediaPosition();
                // The position arrives in milliseconds and integer division truncates it, so 65999
                // ms becomes 65 s. The idle state, or an error, returns 0.
                return (int)(position / 1000);
            } catch (Exception ex) {
                Logger.getInstance().error(logTag,ex.toString());
            }
        }
        return 0;
    }

    public boolean isCastAvailable() {
        return castAvailable;
    }

    /**
     * The flag is passed through unchanged: true mutes the receiver and false unmutes it.
     */
    public void setMuted(boolean mute) {
        try  {
            castManager.setMute(mute);
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    /**
     * Pauses only while playing or buffering; in any other state, such as paused or idle, the call
     * does nothing.
     */
    public void pausePlayback() {
        if (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_PLAYING &&
                castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_BUFFERING) {
            return;
        }
        try {
            castManager.pause();
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    public void loadMedia(String url, int currentPosition, int streamDuration, String title, String imagePath) {
        // Generic metadata lets the title, subtitle and image be shown without media-specific
        // keys.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, activity.getString(R.string.app_name));
        // Only null falls back to the default title. WebCastBridge.play turns a missing title into
        // an empty string, so calls through it show an empty title.
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, title == null ? activity.getString(R.string.cast_default_title) : title);

        // Artwork is added only for a non-empty path; null or "" leaves the metadata without an
        // image.
        if (imagePath != null && imagePath.length() > 0) {
            Uri uri = Uri.parse(imagePath);
            WebImage webImage = new WebImage(uri);
            mediaMetadata.addImage(webImage);
        }

        // A positive duration means buffered content, otherwise a live stream.
        pendingPosition = currentPosition * 1000;
        // For example, currentPosition 90 and streamDuration 3600 give pendingPosition 90000 and a
        // buffered stream lasting 3600000 ms. A duration of 0 gives a live stream with duration 0.
        pendingMedia = new MediaInfo.Builder(url)
                .setStreamType(streamDuration > 0 ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegurl")
                .setMetadata(mediaMetadata)
                .setStreamDuration(streamDuration * 1000)
                .build();

        try {
            // When not connected, the media stays pending and the route chooser opens. A later
            // connection loads it from currentPosition.
            if (!castManager.isConnected()) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        routeButton.showDialog();
                    }
                });
            }
            else {
                // Anything already playing on the receiver is stopped before the new media loads,
                // polling as in stopCasting.
                while (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE) {
                    castManager.stop();
                    Thread.sleep(200);
                }
                // currentPosition * 1000 equals pendingPosition, so this matches what a later
                // connection would load.
                castManager.loadMedia(pendingMedia, true, currentPosition * 1000);
                pendingMedia = null;
            }
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    /** The manager is a process singleton, so the consumer leaves it with the activity. */
    public void release() {
        castManager.removeVideoCastConsumer(castConsumer);
    }

    /**
     * Resumes only from the paused state; a stopped or idle player stays as it is.
     */
    public void resumePlayback() {
        if (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_PAUSED) {
            return;
        }
        try {
            castManager.play();
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    public void seekTo(int seconds) {
        // Seeking is applied only while playing, so a seek while paused or buffering is dropped.
        if (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_PLAYING) return;
        try {
            // Seconds become milliseconds, for example 30 becomes 30000.
            castManager.seek(seconds * 1000);
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    public void setVolume(int percent) {
        try {
            // The percentage becomes a fraction: 50 gives 0.5 and 100 gives 1.0. No clamping is
            // done here.
            castManager.setVolume(percent / 100.0);
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }
    }

    /**
     * Stops the media but leaves the receiver application running, unlike stopCasting.
     */
    public void stopPlayback() {
        try {
            while (castManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE)
            {
                castManager.stop();
                Thread.sleep(200);
            }
        } catch (Exception ex) {
            Logger.getInstance().error(logTag,ex.toString());
        }

        // Runs even if the stop loop threw, because it sits outside the try block.
        castManager.clearMediaSession();
    }
}
