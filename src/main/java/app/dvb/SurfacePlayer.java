package app.dvb;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.hybroad.subsurfaceinvoke.SubSurfaceInvoke;

import java.io.IOException;

import app.device.DeviceUtils;
import app.device.DisplayInfo;
import app.device.VideoRect;
import app.log.Logger;
import player.api.Player2;

/**
 * Class SurfacePlayer - plays media on a surface added to the parent view.
 */
@SuppressWarnings("ConstantConditions")
public class SurfacePlayer extends MediaPlayerBase {
    private static final String TAG = "SurfacePlayer";

    private SurfaceView playerView;
    private SurfaceHolder playerHolder;

    // Clip bounds of the player view
    Rect cropRect = new Rect();
    /**
     * Lock guarding the pending layout flag.
     */
    private final Object lock = new Object();

    /**
     * The parent view of video surface
     */
    private ViewGroup parentView;
    /**
     * URL set up for player before creation
     */
    private String pendingUrl;
    /**
     * Flag if layout pending
     */
    private boolean layoutPending;
    private SurfaceView subtitleView;
    private Surface playerSurface;
    private Surface subtitleSurface;
    private boolean subtitleShifted;
    private boolean playerCreated;
    private boolean subtitleEnabled;
    private int subtitleYOffset = 0;

    /**
     * Flag if the player surface should be cleared when the player is released
     */
    private boolean releaseSurfaceOnStop;

    /**
     * DRM manager
     */
    private DrmManager drmManager;
    private Runnable pendingAction;

    /**
     * Class constructor
     *
     * @param activity   the parent activity
     * @param parentView the parent view
     */
    public SurfacePlayer(Activity activity, ViewGroup parentView) {
        super(activity);
        this.parentView = parentView;
        pendingUrl = null;
        layoutPending = false;
        subtitleShifted = false;
        // Clearing the surface on release is skipped only for this one manufacturer and model
        // pair. Both values are compared lower-cased.
        releaseSurfaceOnStop = !(Build.MANUFACTURER.toLowerCase().equals("selnelor")
                && Build.MODEL.toLowerCase().equals("a312"));

        // Adding video surface
        ViewGroup.LayoutParams layoutParamsMatchParent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerView = new SurfaceView(this.activity);
        // Index 0 puts the video beneath the parent's other children. The subtitle view is
        // inserted at index 1, just above it.
        parentView.addView(playerView, 0, layoutParamsMatchParent);
        playerHolder = playerView.getHolder();
        playerHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.getInstance().debug(TAG, "Player surface size changed" +
                        String.format("format: %d, width: %d, height: %d", format, width, height));
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.getInstance().debug(TAG, "player holder created");
                // Whichever of the player and subtitle surfaces is created last builds the player.
                // The earlier call returns without one.
                playerSurface = holder.getSurface();
                if (!playerCreated) {
                    createPlayer();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.getInstance().debug(TAG, "Player surface destroyed");
                // Only the reference is dropped. The media player is not released here.
                playerSurface = null;
            }
        });

        // The subtitle surface exists only on known TV boxes. Otherwise createPlayer waits only
        // for the player surface.
        subtitleEnabled = DeviceUtils.isKnownTvBox();

        if (subtitleEnabled) {
            // Adding subtitle surface
            subtitleView = new SurfaceView(this.activity);
            ViewGroup.LayoutParams layoutParamsWrapContent = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentView.addView(subtitleView, 1, layoutParamsWrapContent);
            SurfaceHolder holder = subtitleView.getHolder();
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Logger.getInstance().debug(TAG, "Subtitle surface size changed" +
                            String.format("format: %d, width: %d, height: %d", format, width, height));
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Logger.getInstance().debug(TAG, "Subtitle holder created");
                    subtitleSurface = holder.getSurface();
                    if (!playerCreated) {
                        createPlayer();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Logger.getInstance().debug(TAG, "Subtitle surface destroyed");
                    subtitleSurface = null;
                }
            });
            // The transparent format and top z-order let subtitles draw over the video surface.
            // This holder also keeps the screen on.
            holder.setKeepScreenOn(true);
            holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            holder.setFormat(PixelFormat.TRANSPARENT);
            subtitleView.setZOrderOnTop(true);
        } else {
            subtitleView = null;
        }
    }

    /**
     * Bring the video view and then the subtitle view to the front of the parent view.
     */
    private void bringViewsToFront() {
        // The subtitle view is raised last so it stays above the video view.
        if (playerView != null)
            playerView.bringToFront();
        if (subtitleView != null)
            subtitleView.bringToFront();
    }

    /**
     * Release the player with all resources.
     */
    private void releasePlayer() {
        // Does nothing without a player. Clearing playerCreated lets createPlayer build a new one
        // on the next setup or resume.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        playerCreated = false;

        // The surface is cleared only when it still exists and is valid.
        if (releaseSurfaceOnStop) {
            Surface surface = playerSurface;
            if (surface != null && surface.isValid())
                DeviceUtils.clearSurface(surface);
        }
    }

    /**
     * Create the media player and set the listeners, display view and url
     */
    private synchronized void createPlayer() {
        // Synchronized because it is reached from both surface callbacks and from setup and
        // resume. The flag turns repeated calls into no-ops until releasePlayer clears it.
        if (playerCreated) {
            return;
        }
        // Returns without a player until every needed surface exists. The player surface is always
        // needed, the subtitle surface only when subtitles are enabled. Callers must check
        // mediaPlayer for null afterwards.
        if (playerSurface == null || (subtitleEnabled && subtitleSurface == null)) {
            return;
        }

        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        else
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

        mediaPlayer.setDisplay(playerHolder);

        mediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback starts as soon as preparation finishes, so setup alone is
                        // enough to begin playing.
                        mp.start();

                        if (preparedListener != null) {
                            preparedListener.onPrepared();
                        }

                        // resumePosition holds a position in seconds saved by onStop. setVideoTrack
                        // seeks only while playing, so this must run after start. It is cleared so
                        // the seek happens once, and 0 means there is nothing to restore.
                        if (resumePosition > 0) {
                            setVideoTrack(resumePosition);
                            resumePosition = 0;
                        }

                        // Set by setBounds while not playing. The stored layout is applied again
                        // once playback has started, and the flag is cleared under the same lock
                        // that sets it.
                        if (layoutPending) {
                            synchronized (lock) {
                                applyLayout(layout);
                                layoutPending = false;
                            }
                        }
                    }
                });

        mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Player2.PlaybackListener listener = playbackListener;
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });

        mediaPlayer.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        String str = "";
                        String strExtra = "";
                        // Builds text such as "MEDIA_ERROR_SERVER_DIED, MEDIA_ERROR_IO". Unlisted
                        // codes appear as numbers.
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                str += "MEDIA_ERROR_UNKNOWN";
                                break;
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                str += "MEDIA_ERROR_SERVER_DIED";
                                break;
                            default:
                                str += "MEDIA_ERROR_UNKNOWN:" + what;
                        }
                        switch (extra) {
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                strExtra += ", MEDIA_ERROR_UNSUPPORTED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_IO:
                                strExtra += ", MEDIA_ERROR_IO";
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                strExtra += ", MEDIA_ERROR_MALFORMED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                strExtra += ", MEDIA_ERROR_TIMED_OUT";
                                break;
                            default:
                                strExtra += ", " + extra;
                        }
                        str += strExtra;

                        Logger.getInstance().info(TAG, "RCMediaPlayer: OnErrorListener: " + str);

                        if (infoListener != null)
                            infoListener.onInfo(str);
                        // Returning false makes MediaPlayer also call the completion listener
                        // after an error, so the playback listener receives onFinish for failed playback as
                        // well.
                        return false;
                    }
                });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Info events are handled only when a control listener is set. Buffering start and
                // end are reported as pause and play, and the rest are only logged.
                if (controlListener != null) {
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_VIDEO_TRACK_LAGGING");
                            break;

                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_VIDEO_RENDERING_START");
                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_BUFFERING_START");
                            controlListener.onPause();
                            break;

                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_BUFFERING_END");
                            controlListener.onPlay();
                            break;

                        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_BAD_INTERLEAVING");
                            break;

                        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_NOT_SEEKABLE");
                            break;

                        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_METADATA_UPDATE ");
                            break;

                        case 803:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_EXTERNAL_METADATA_UPDATE");
                            break;

                        case MediaPlayer.MEDIA_ERROR_IO:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_ERROR_IO");
                            break;

                        case 703:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                            break;

                        case 10972:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_NO_AUDIO ");
                            break;

                        case MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_AUDIO_NOT_PLAYING");
                            break;

                        case 10973:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_NO_VIDEO ");
                            break;

                        case MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_VIDEO_NOT_PLAYING");
                            break;

                        case 900:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_TIMED_TEXT_ERROR ");
                            break;

                        case 10950:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_UNSUPPORTED_AUDIO ");
                            break;

                        case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                            break;

                        case 10951:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_UNSUPPORTED_VIDEO  ");
                            break;

                        case 10970:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: MEDIA_INFO_CODEC_TYPE_HEVC");
                            break;

                        default:
                            Logger.getInstance().info(TAG, "RCMediaPlayer: unknown state: " + what + ", " + extra);
                    }
                }
                return false;
            }
        });
        // Set before the pending URL is replayed. setDataSource goes through setup, which calls
        // createPlayer again, and this flag makes that nested call return at once instead of
        // building a second player.
        playerCreated = true;

        if (pendingUrl != null) {
            setDataSource(pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * Move the subtitle view off screen or back.
     *
     * @param subtitleShifting false moves the subtitle view off screen, true brings it back.
     */
    private synchronized void setSubtitleShifted(boolean subtitleShifting) {
        if (subtitleView == null)
            return;

        DisplayInfo displayInfo = DisplayInfo.from(activity);

        boolean shiftChanged = false;
        // true shows the view at offset 0 and false hides it. Nothing happens when the view is
        // already in the requested state. Hiding moves it up by the display height; a height of
        // 1080 gives setY(-1080), fully above the screen.
        if (subtitleShifted && subtitleShifting) {
            subtitleYOffset = 0;
            subtitleShifted = false;
            shiftChanged = true;
        } else if (!subtitleShifted && !subtitleShifting) {
            subtitleYOffset = -displayInfo.height;
            subtitleShifted = true;
            shiftChanged = true;
        }

        if (shiftChanged) {
            // Copied to a final local because the runnable may run later on the UI thread, after
            // the method lock is released.
            final int yOffset = subtitleYOffset;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    subtitleView.setY(yOffset);
                }
            });
        }
    }

    /**
     * Set player layout and view clipping
     *
     * @param rect Video size and position
     */
    protected void applyLayout(VideoRect rect) {
        if (playerView == null) {
            return;
        }

        final RelativeLayout.LayoutParams layoutParams = PlayerBase.toLayoutParams(rect);

        // View properties are changed on the UI thread. The subtitle view gets the same
        // parameters, so subtitles follow the video rectangle.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                playerView.setLayoutParams(layoutParams);

                if (cropRect != null) {
                    Logger.getInstance().debug(TAG, "setViewportCrop (w:" + (cropRect.right - cropRect.left) + ", h:"
                            + (cropRect.bottom - cropRect.top) + ", t:" + cropRect.top + ", l:" + cropRect.left
                            + ", r:" + cropRect.right + ", b:" + cropRect.bottom
                            + ", rP:" + (layoutParams.width - layoutParams.rightMargin) + ", bP:"
                            + (layoutParams.height - layoutParams.bottomMargin) + ")");
                }
                // cropRect is null unless setBounds computed a negative crop, and a null bound
                // removes clipping.
                playerView.setClipBounds(cropRect);

                Logger.getInstance().debug(TAG, "setViewportState (w:" + layoutParams.width + ", h:"
                        + layoutParams.height + ", t:" + layoutParams.topMargin + ", l:" + layoutParams.leftMargin
                        + ", r:" + layoutParams.rightMargin + ", b:" + layoutParams.bottomMargin
                        + ", rP:" + (layoutParams.width - layoutParams.rightMargin) + ", bP:"
                        + (layoutParams.height - layoutParams.bottomMargin) + ")");

                if (subtitleView != null) {
                    subtitleView.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Set up DRM data.
     *
     * @param url        URL
     * @param drmType    DRM type
     * @param drmLicense DRM license
     * @return always <code>false</code>
     */
    public boolean setupDrm(String url, String drmType, String drmLicense) {
        // Returns false on every path. Only "widevine" is handled, and a null type or license
        // skips DRM altogether. A failure to set the license property is logged, and the session
        // is still opened.
        if ((drmType != null) && (drmLicense != null)) {
            if (drmType.equals("widevine")) {
                if (drmManager == null) {
                    drmManager = new DrmManager(activity);
                }

                if (drmManager != null) {
                    if (drmManager.isProvisioned()) {
                        try {
                            drmManager.setDrmProperty("widevine", drmLicense);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        drmManager.openSession(url);
                        if (drmManager.acquireLicense(url) != 0) {
                            Logger.getInstance().error(TAG, "Unable to acquire drm rigths for:" + url);
                        }
                        return false;
                    } else {
                        Logger.getInstance().error(TAG, "Device not drm provisioned");
                        return false;
                    }
                } else {
                    Logger.getInstance().error(TAG, "Unable to init drm");
                    return false;
                }
            } else {
                Logger.getInstance().error(TAG, "Unknown drm type:" + drmType);
                Logger.getInstance().error(TAG, "remove mSubtitleView from mParentView");

                return false;
            }
        }
        return false;
    }

    /**
     * @return 1 if a source is set and the player is playing;
     * 2 if a source is set and the player is not playing;
     * 0 if there is no source or no player.
     */
    @Override
    public int getCurrentPosition() {
        if (url != null && mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                return 1;
            else
                return 2;
        }
        return 0;
    }

    /**
     * Select the subtitle track. A negative index moves the subtitle view off screen.
     *
     * @param track track index
     */
    @Override
    public void setSubtitleTrack(int track) {
        if (track < 0) {
            setSubtitleShifted(false);
        } else {
            setSubtitleShifted(true);
            super.setSubtitleTrack(track);
        }
    }

    /**
     * Resume player after pause.
     * If the media player instance exists its source is set up again from the local
     * variable URL, otherwise a new media player instance is created. Then executes
     * pendingAction if exists.
     */
    @Override
    public void resume() {
        // An existing player reloads the stored URL and restarts through onPrepared. Without one,
        // createPlayer builds it and replays any pending URL.
        if (mediaPlayer != null) {
            setDataSource(url);
        } else
            createPlayer();
        if (pendingAction != null) {
            /* if there is a pending action, we perform it */
            pendingAction.run();
        }
    }

    /**
     * Return the current playback position.
     *
     * @return the position in seconds, 0 if not playing
     */
    @Override
    public int getDuration() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                // The position in milliseconds is truncated to seconds, so 65432 gives 65. Returns
                // 0 while paused.
                return mediaPlayer.getCurrentPosition() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void setVideoTrack(int track) {
        // track is a position in seconds, so 65 seeks to 65000 ms. It is ignored unless playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Seek to the given position in seconds
            mediaPlayer.seekTo(track * 1000);
        }
    }

    /**
     * @return always 2
     */
    @Override
    public int getVideoWidth() {
        return 2;
    }

    /**
     * Return the media duration.
     *
     * @return the duration in seconds, 0 if not playing or unknown
     */
    @Override
    public int getVideoHeight() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int duration = mediaPlayer.getDuration();
                // -1 means the duration is unknown and is reported as 0. Otherwise milliseconds
                // become seconds, so 5400000 gives 5400.
                if (duration == -1)
                    return 0;
                return duration / 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Setup player url resource
     *
     * @param url resource
     */
    @Override
    public void setDataSource(String url) {
        setup(url, null, null);
    }

    /**
     * Set the listener told when playback finishes.
     *
     * @param listener instance of class implementing Player2.PlaybackListener interface
     */
    @Override
    public void setPlaybackListener(Player2.PlaybackListener listener) {
        playbackListener = listener;
    }

    /**
     * Set up player url, drm type and drm license.
     *
     * @param url        the URL
     * @param drm        DRM type
     * @param drmLicense DRM license
     */
    @Override
    public void setup(String url, String drm, String drmLicense) {
        createPlayer();
        setupDrm(url, drm, drmLicense);
        // When no player could be created yet, only the URL is kept. createPlayer later replays it
        // through setDataSource, which passes no DRM data, so DRM is attempted only on this call.
        if (mediaPlayer == null) {
            // Store URL for later use
            pendingUrl = url;
            return;
        }

        try {
            // reset returns a reused player to the idle state, where setDataSource is allowed. The
            // audio settings are applied again after it.
            mediaPlayer.reset();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            else
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());

            mediaPlayer.setDataSource(url);

            // The subtitle surface is bound after the source is set and before prepare. A failure
            // here is logged, and playback continues without it.
            if (subtitleSurface != null) {
                try {
                    SubSurfaceInvoke.setSubtitleSurfaceInvoke(subtitleSurface, mediaPlayer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mediaPlayer.prepareAsync();

            // The URL is stored only when nothing above threw, so a failed setup leaves the
            // previous URL for onStart and resume. Playback state is reported as playing before
            // preparation has completed.
            this.url = url;
            DeviceUtils.setPlaybackState(PlaybackState.STATE_PLAYING);

        } catch (IOException e) {
            Logger.getInstance().error(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.getInstance().error(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Set Player playback listener.
     *
     * @param listener instance of class implementing InfoListener interface
     */
    @Override
    public void setInfoListener(Player2.InfoListener listener) {
        infoListener = listener;
    }

    /**
     * Destroy player instance. Stops and releases the media player, then removes
     * the player and subtitle views from the parent view.
     */
    @Override
    public void onDestroy() {
        Logger.getInstance().debug(TAG, "onDestroy");

        if (mediaPlayer != null) {
            if (isPlaying())
                mediaPlayer.stop();
            releasePlayer();
        }

        if (parentView != null) {
            if (playerView != null) {
                Logger.getInstance().debug(TAG, "remove mPlayerView from mParentView");
                // The views are removed and their fields nulled, so later applyLayout and
                // bringViewsToFront calls do nothing.
                parentView.removeView(playerView);
                playerView = null;
            }

            if (subtitleView != null) {
                Logger.getInstance().debug(TAG, "remove mSubtitleView from mParentView");
                parentView.removeView(subtitleView);
                subtitleView = null;
            }
        }
    }

    /**
     * Reset player after stop.
     * If local variable URL is not null method sets-up datasource with this url
     */
    @Override
    public void onStart() {
        Logger.getInstance().debug(TAG, "onStart");
        if (url != null) {
            setDataSource(url);
        }
    }

    /**
     * Stop the player. For media longer than 60 seconds the current position is kept.
     */
    @Override
    public void onStop() {
        Logger.getInstance().debug(TAG, "onStop");

        if (mediaPlayer != null) {
            // getVideoHeight returns the duration in seconds and getDuration the position. For
            // example, a 5400 s stream playing at 1200 s stores 1200, and onPrepared seeks back
            // there. Media of 60 s or less, or a player that is not playing, leaves resumePosition
            // unchanged.
            if (getVideoHeight() > 60)
                resumePosition = getDuration();
            // The player is stopped but not released, unlike in stop(). onStart reloads the URL
            // into it.
            mediaPlayer.stop();
        }

    }

    @Override
    public String getTitle() {
        return "RcMediaPlayer";
    }

    /**
     * Pause player in playing state.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            DeviceUtils.setPlaybackState(PlaybackState.STATE_PAUSED);

            // Pausing hides the subtitle view. A later setSubtitleTrack with a non-negative track
            // shows it again.
            setSubtitleShifted(false);
        }
    }

    /**
     * Set player control listener
     *
     * @param listener instance of class implementing PlayerControlListener
     */
    @Override
    public void setControlListener(Player2.PlayerControlListener listener) {
        controlListener = listener;
    }

    /**
     * Set bounds (size and position)
     *
     * @param x      left position
     * @param y      top position
     * @param width  width of the video
     * @param height height  of the video
     * @param scaler scaler type
     */
    @Override
    public void setBounds(int x, int y, int width, int height, String scaler) {
        int viewWidth = width;
        int viewHeight = height;

        // A negative x or y becomes a crop amount, and the view is placed at 0 on that axis. For
        // example, x = -100 gives crop_left = -100 and x = 0.
        int crop_left = (x < 0) ? x : 0;
        int crop_top = (y < 0) ? y : 0;
        x = (x >= 0) ? x : 0;
        y = (y >= 0) ? y : 0;

        float videoAspect = getAspectRatio();
        DisplayInfo displayInfo = DisplayInfo.from(activity);

        cropRect = null;

        int crop_right = 0;
        int crop_bottom = 0;
        if (parentView != null) {
            int parentWidth = parentView.getWidth();
            int parentHeight = parentView.getHeight();

            if (((x == 0) && (y == 0) && (parentWidth < width)) || (parentHeight < height)
                    && scaler.equals("fit")) {
                crop_bottom = (crop_top > 0) ? 0 : -(height - parentHeight + crop_top);
                crop_right = ((crop_left > 0) ? 0 : -(width - parentWidth + crop_left));
                viewWidth = parentWidth;
                viewHeight = parentHeight;
            }
        }

        layout = VideoRect.layout(videoAspect, x, y, viewWidth, viewHeight, scaler, displayInfo);

        if (crop_left < 0 || crop_top < 0 || crop_right < 0 || crop_bottom < 0) {
            cropRect = new Rect(-crop_left, -crop_top, viewWidth + crop_left + crop_right,
                    viewHeight + crop_top + crop_bottom);
            layout = new VideoRect(layout.getWidth(), layout.getHeight(),
                    layout.getTop() - crop_top, layout.getLeft() - crop_left,
                    layout.getRight(), layout.getBottom());
        }

        // The layout is applied now. When not playing, it is also marked pending so onPrepared
        // applies it again after start.
        if (!isPlaying()) {
            synchronized (lock) {
                layoutPending = true;
            }
        }

        applyLayout(layout);
    }

    /**
     * Set listener for prepared media player
     *
     * @param listener instance of class implementing PreparedListener interface
     */
    @Override
    public void setPreparedListener(Player2.PreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * Stop media player and release it
     */
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            setSubtitleShifted(false);
            // After release, the next setup creates a new player, provided the surfaces are still
            // present.
            releasePlayer();
        }
    }

    @Override
    public void reset() {
        // Only reorders the views on the UI thread. The media player is untouched.
        runOnUiThread(()-> bringViewsToFront());
    }
}
