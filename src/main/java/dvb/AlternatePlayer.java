/*
 * Plays one URL at a time on a SurfaceView added behind the container's other children. setup only
 * goes ahead once the surface exists; before that it parks the URL, and surfaceCreated plays it.
 * Each setup reuses or creates the wrapped player, resets it and prepares it asynchronously. The
 * prepared callback starts playback, tells the prepared listener and applies any bounds set while
 * not playing. stop and onDestroy release the player and onStop only stops it. resume and onStart
 * start again from the last URL that reached prepareAsync.
 */
package dvb;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selnelor.dlna.util.mediaplayer.MediaPlayerTemplate;

import app.device.DeviceUtils;
import app.device.DisplayInfo;
import app.device.VideoRect;
import app.dvb.MediaPlayerBase;
import app.log.Logger;

/**
 * Player type 3: a MediaPlayer driven through MediaPlayerTemplate, the one call site that serves
 * Android's MediaPlayer and the set-top box's HiMediaPlayer alike, on a SurfaceView in the video
 * container.
 */
public class AlternatePlayer extends MediaPlayerBase {
    private static final String TAG = "AlternatePlayer";

    private final ViewGroup container;
    /**
     * Set to null by onDestroy, after which applyLayout and reset do nothing.
     */
    private SurfaceView playerView;
    /**
     * Null before the surface is created and again after it is destroyed; while null, setup only
     * parks the URL.
     */
    private SurfaceHolder holder;
    private MediaPlayerTemplate<MediaPlayer> player;
    /**
     * The last URL asked for while there was no surface; a later call overwrites it, so only the
     * newest one plays.
     */
    private String pendingUrl;
    /**
     * True when bounds were set while not playing; the prepared callback then applies the layout
     * again and clears the flag.
     */
    private boolean layoutPending;

    public AlternatePlayer(Activity activity, ViewGroup container) {
        super(activity);
        this.container = container;
        playerView = new SurfaceView(activity);
        // Index 0 puts the surface beneath the container's existing children.
        container.addView(playerView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                holder = surfaceHolder;
                if (player != null) {
                    // A player kept from an earlier surface is attached to the new one.
                    player.setDisplay(holder);
                }
                // A URL set up before the surface existed plays now.
                if (pendingUrl != null) {
                    String url = pendingUrl;
                    // Cleared before playing, so the same URL is not played again when the surface
                    // is recreated.
                    pendingUrl = null;
                    setDataSource(url);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                holder = null;
            }
        });
    }

    private MediaPlayerTemplate<MediaPlayer> createPlayer() {
        MediaPlayerTemplate<MediaPlayer> template = new MediaPlayerTemplate<>(new MediaPlayer());
        // Keeps the inherited mediaPlayer field on the current instance; releasePlayer clears it
        // again.
        mediaPlayer = template.getMediaPlayer();
        template.setOnPreparedAdapter(new MediaPlayerTemplate.OnPreparedAdapter() {
            @Override
            public <P> void onPreparedAdapter(P mp) {
                // Playback starts as soon as preparation ends, before the listener hears of it.
                template.start();
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
                if (layoutPending) {
                    layoutPending = false;
                    // Uses the layout that setBounds last computed.
                    applyLayout(layout);
                }
            }
        });
        template.setOnCompletionAdapter(new MediaPlayerTemplate.OnCompletionAdapter() {
            @Override
            public <P> void onCompletionAdapter(P mp) {
                if (playbackListener != null) {
                    playbackListener.onFinish();
                }
            }
        });
        template.setOnErrorAdapter(new MediaPlayerTemplate.OnErrorAdapter() {
            @Override
            public <P> boolean onErrorAdapter(P mp, int what, int extra) {
                // For example what 100 and extra 0 give "MEDIA_ERROR:100, 0", which is logged and
                // passed to the info listener.
                String error = "MEDIA_ERROR:" + what + ", " + extra;
                Logger.getInstance().info(TAG, error);
                if (infoListener != null) {
                    infoListener.onInfo(error);
                }
                return true;
            }
        });
        template.setOnInfoAdapter(new MediaPlayerTemplate.OnInfoAdapter() {
            @Override
            public <P> boolean onInfoAdapter(P mp, int what, int extra) {
                // Buffering start is reported to the control listener as a pause and buffering end
                // as play; other info codes are ignored.
                if (controlListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    controlListener.onPause();
                } else if (controlListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    controlListener.onPlay();
                }
                return false;
            }
        });
        return template;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            mediaPlayer = null;
        }
    }

    @Override
    public void setup(String url, String drm, String drmLicense) {
        if (holder == null) {
            // No player is created and this.url is left as it was until the surface arrives.
            pendingUrl = url;
            return;
        }
        try {
            if (player == null) {
                player = createPlayer();
            }
            // reset returns a reused player to its idle state so it accepts a new source;
            // MediaPlayer needs the source and display set before prepareAsync.
            player.reset();
            player.setDataSource(url);
            player.setDisplay(holder);
            player.prepareAsync();
            // Recorded only once prepareAsync has been reached, so resume and onStart replay a URL
            // that got that far.
            this.url = url;
            // Reported as playing as soon as preparation starts, before the prepared callback.
            DeviceUtils.setPlaybackState(PlaybackState.STATE_PLAYING);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught, and the text sent is its cause, which
            // prints as "null" when there is none.
            Logger.getInstance().error(TAG, String.valueOf(e.getCause()));
            if (infoListener != null) {
                infoListener.onInfo(String.valueOf(e.getCause()));
            }
        }
    }

    @Override
    public void setDataSource(String url) {
        setup(url, null, null);
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            player.pause();
            DeviceUtils.setPlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            // An existing player is started again; after stop has released it, the last URL is set
            // up from scratch.
            player.start();
        } else if (url != null) {
            setDataSource(url);
        }
    }

    @Override
    public void stop() {
        if (isPlaying()) {
            player.stop();
        }
        // Released even when not playing, so the next setup creates a new player.
        releasePlayer();
    }

    @Override
    public void reset() {
        // Only brings the surface view to the front on the UI thread; the player is not touched.
        activity.runOnUiThread(() -> {
            if (playerView != null) {
                playerView.bringToFront();
            }
        });
    }

    @Override
    public void onStart() {
        if (url != null) {
            // Replays the last URL; after onStop the stopped player is still there and is reset
            // and prepared again.
            setDataSource(url);
        }
    }

    @Override
    public void onStop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void onDestroy() {
        // stop releases the player before the view is removed and dropped.
        stop();
        if (playerView != null) {
            container.removeView(playerView);
            playerView = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** 1 while playing, 2 with a source that is not playing, 0 with none, as SurfacePlayer. */
    @Override
    public int getCurrentPosition() {
        if (url == null || player == null) {
            return 0;
        }
        return isPlaying() ? 1 : 2;
    }

    /** The position in seconds while playing, as SurfacePlayer. */
    @Override
    public int getDuration() {
        // For example, 90500 ms gives 90.
        return isPlaying() ? player.getCurrentPosition() / 1000 : 0;
    }

    /** The player type. */
    @Override
    public int getVideoWidth() {
        return 3;
    }

    /** The media duration in seconds while playing, as SurfacePlayer. */
    @Override
    public int getVideoHeight() {
        int duration = isPlaying() ? player.getDuration() : -1;
        // For example, 3600000 ms gives 3600; a negative duration gives 0.
        return duration < 0 ? 0 : duration / 1000;
    }

    /** Seeks to a position in seconds while playing, as SurfacePlayer. */
    @Override
    public void setVideoTrack(int seconds) {
        if (isPlaying()) {
            // For example, 90 seconds seeks to 90000 ms; more than 2147483 seconds overflows the
            // int.
            player.seekTo(seconds * 1000);
        }
    }

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    @Override
    public void setControlListener(PlayerControlListener listener) {
        controlListener = listener;
    }

    @Override
    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    @Override
    public String getTitle() {
        return "AlternatePlayer";
    }

    @Override
    public void setBounds(int left, int top, int width, int height, String fit) {
        // The rectangle is computed from the video's aspect ratio, the requested box, the fit mode
        // and the display's real size.
        layout = VideoRect.layout(getAspectRatio(), left, top, width, height, fit, DisplayInfo.from(activity));
        // When not playing, the same layout is applied now and again after the next preparation.
        layoutPending = !isPlaying();
        applyLayout(layout);
    }

    private void applyLayout(VideoRect rect) {
        final RelativeLayout.LayoutParams params = toLayoutParams(rect);
        // The params are built first, then set on the UI thread, since setBounds and the prepared
        // callback may run on other threads.
        activity.runOnUiThread(() -> {
            if (playerView != null) {
                playerView.setLayoutParams(params);
            }
        });
    }
}
