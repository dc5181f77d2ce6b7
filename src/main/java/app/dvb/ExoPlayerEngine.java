/*
 * Wraps an ExoPlayer instance as a Player2 engine that draws video into a SurfaceView, shows
 * subtitles in a SubtitleView stacked inside a host container, and reports progress to listener
 * objects. setup() parses a URL into a DASH, SmoothStreaming, HLS or progressive source, with an
 * optional Widevine session manager that configureWidevineDrm() prepares beforehand. Player calls
 * are run on the UI thread through two blocking helpers, so callers wait for each result. The
 * player's state callback drives two six-second timers: one for a stalled start, one for
 * rebuffering during playback. It also applies a layout that setBounds() computed before the first
 * frame was ready. Track changes rebuild the audio and subtitle lists, keyed by computed ids,
 * which setAudioTrack() and setSubtitleTrack() turn back into language preferences.
 */
package app.dvb;

import android.app.Activity;
import android.graphics.Rect;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.brasano.webview.BroadcastListeners.NetworkChangeReceiver;

import app.device.DeviceUtils;
import app.device.DisplayInfo;
import app.device.SubtitleController;
import app.device.VideoRect;
import app.log.Logger;
import player.api.Player2;
import web.JsEventDispatcher;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class ExoPlayerEngine extends PlayerBase implements Player2, TextOutput, NetworkChangeReceiver.NetworkChangeListener {
    private final static String TAG = "ExoPlayerEngine";

    /**
     * Created in the constructor with no looper argument, so it binds to the constructing thread's
     * looper; both timeout runnables are posted to and removed from it.
     */
    private Handler mainHandler;
    DefaultBandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private ViewGroup containerView;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;
    private SimpleExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private Runnable bufferingCompleteListener;
    private JsEventDispatcher eventDispatcher;
    /**
     * Maps the ids from computeTrackId() to the track's language, or to an empty string; it is
     * rebuilt on every track change and read by setAudioTrack() and setSubtitleTrack().
     */
    private ConcurrentHashMap<Integer, String> trackLanguages;
    private SubtitleController subtitleController;
    /**
     * Each flag is true only while its runnable is posted on mainHandler, so the clear methods
     * remove a callback only when one is armed and then reset the flag.
     */
    private boolean playbackStartPending;
    private boolean bufferingPending;
    /**
     * Holds the last state passed to onPlayerStateChanged; the start-timeout runnable and the
     * buffering branch compare against it instead of asking the player.
     */
    private int playbackState = Player.STATE_IDLE;
    private final String userAgent;
    /**
     * Guards pendingLayout between setBounds() and the READY handling in the player listener.
     */
    private final Object stateLock = new Object();
    /**
     * Becomes true on the first READY with playWhenReady after a setup(); stop() and setup() reset
     * it, and it decides whether a BUFFERING state counts as a stall or as the initial start.
     */
    private boolean playbackReady = false;
    /**
     * Tracked by the surface holder callback so stop() only clears the surface while it exists.
     */
    private boolean surfaceReady = false;
    /**
     * Set by setBounds() when no frame is ready yet, so the READY handler applies the stored
     * layout again once the video size and aspect ratio are known.
     */
    private boolean pendingLayout;

    /**
     * Reused by getDuration() to avoid allocating a Period on every call.
     */
    private Timeline.Period reusablePeriod = new Timeline.Period();
    /**
     * Lets stop() still stop the player after pause(), when isPlaying() already reports false.
     */
    private boolean pausedByUser = false;
    private int connectionType;

    /**
     * Filled in by configureWidevineDrm(); the manager stays null until then and is handed to
     * every media source factory in createMediaSource().
     */
    UUID drmUuid = null;
    String drmLicenseUrl = "";
    DrmSessionManager drmSessionManager = null;

    /**
     * Null means no clipping; otherwise a rectangle in surface coordinates that
     * applyLayoutParams() passes to setClipBounds().
     */
    Rect viewportCrop = new Rect();
    /**
     * Filled by onVideoSizeChanged and cleared to null in setup(), so getAspectRatio() falls back
     * to the base class until the new stream reports a size.
     */
    private Integer videoWidth;
    private Integer videoHeight;
    private Float pixelAspectRatio;


    private HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Both a missing language and the ISO 639-2 code "und" (undetermined) map to "", so such
     * tracks still get a map entry and a list entry.
     */
    private static String getLanguageOrDefault(Format format) {
        return !TextUtils.isEmpty(format.language) && !"und".equals(format.language)
                ? format.language
                : "";
    }

    /**
     * Util.inferContentType() chooses the source type from the URI, mainly from its file
     * extension; for example a path ending in ".mpd" gives DASH and ".m3u8" gives HLS, while
     * anything unrecognised is loaded progressively. Every branch gets the current
     * drmSessionManager, which may be null.
     */
    private MediaSource createMediaSource(Uri uri) {
        @C.ContentType
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                DashMediaSource.Factory dash = new DashMediaSource.Factory(dataSourceFactory);
                dash.setDrmSessionManager(drmSessionManager);
                return dash.createMediaSource(uri);
            case C.TYPE_SS:
                SsMediaSource.Factory smss = new SsMediaSource.Factory(dataSourceFactory);
                smss.setDrmSessionManager(drmSessionManager);
                return smss.createMediaSource(uri);
            case C.TYPE_HLS:
                HlsMediaSource.Factory hls = new HlsMediaSource.Factory(dataSourceFactory);
                hls.setDrmSessionManager(drmSessionManager);
                return hls.createMediaSource(uri);
            case C.TYPE_OTHER:
                // The extractor flag lets MPEG-TS streams be read starting from keyframes that are
                // not IDR frames.
                ProgressiveMediaSource.Factory other = new ProgressiveMediaSource.Factory(dataSourceFactory,
                        new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES));
                other.setDrmSessionManager(drmSessionManager);
                return other.createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * The debug log runs on every call, even when no buffering timer is armed.
     */
    private void clearBufferingHandler() {
        Logger.getInstance().debug(TAG, "clearBufferingHandler");

        if (bufferingPending) {
            mainHandler.removeCallbacks(bufferingWaitRunnable);
            bufferingPending = false;
        }
    }

    private void clearPlaybackStartingHandler() {
        if (playbackStartPending) {
            Logger.getInstance().debug(TAG, "clearPlaybackStartingHandler");

            mainHandler.removeCallbacks(playbackStartingWaitRunnable);
            playbackStartPending = false;
        }
    }

    /**
     * Builds the track selector, data source factory, renderers and player, adds the surface and
     * subtitle views to the container, and registers all listeners; the constructor calls it, and
     * resume() calls it too when no player exists.
     */
    private void initPlayer() {
        // The meter is kept across re-initialisations, so bandwidth estimates and the HTTP
        // factories built from it share one instance.
        if (bandwidthMeter == null) {
            bandwidthMeter = new DefaultBandwidthMeter.Builder(activity).build();
        }
        int maxDurationForQualityDecreaseMs = 3000;
        int minDurationToRetainAfterDiscardMs = 25000;
        // ExoPlayer's argument order is minDurationForQualityIncreaseMs=0,
        // maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs and
        // bandwidthFraction=0.75.
        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory(0, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, 0.75F);
        trackSelector = new DefaultTrackSelector(activity, factory);

        dataSourceFactory = createDataSourceFactory(bandwidthMeter);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Prefer extension renderers, falling back to other decoders on failure
        DefaultRenderersFactory renderersFactory = new FfmpegRenderersFactory(activity);
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        renderersFactory.setEnableDecoderFallback(true);


        // The track selector passed here is the one that setup() and applyTrackPreferences() later
        // reconfigure, and that onTracksChanged queries for mapped track info.
        exoPlayer = new SimpleExoPlayer.Builder(activity, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        surfaceView = new SurfaceView(activity);

        surfaceView.setKeepScreenOn(true);

        // Index 0 puts the video surface behind the container's other children, while the subtitle
        // view appended below ends up above it.
        containerView.addView(surfaceView,0, layoutParams);

        // Only creation and destruction matter here; size changes are ignored because layout is
        // driven by setBounds().
        surfaceView.getHolder().addCallback( new SurfaceHolder.Callback(){

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        subtitleView = new SubtitleView(activity);
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();
        // Uses the same match-parent params as the surface at first; applyLayoutParams() later
        // gives both views identical params so subtitles follow the video rectangle.
        containerView.addView(subtitleView, layoutParams);

        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Logger.getInstance().debug(TAG, "onPlaybackParametersChanged");
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Logger.getInstance().debug(TAG, "onLoadingChanged " + isLoading);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                try {
                    Logger.getInstance().debug(TAG, "onPlayerError");

                    // Any exception raised while forwarding the error is swallowed so the player's
                    // callback never throws.
                    if (eventDispatcher != null) {
                        eventDispatcher.dispatchError(error.getLocalizedMessage());
                    }

                }
                catch (Exception ex) {
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                String stateString = "";
                // The READY and BUFFERING branches both arm or cancel timers; the stored
                // playbackState is compared before it is overwritten at the end of the method.
                switch (playbackState) {
                    case ExoPlayer.STATE_IDLE:
                        stateString = "STATE_IDLE";
                        clearPlaybackStartingHandler();
                        break;
                    // The player is reset before the playback listener is notified, so the
                    // listener sees an idle player.
                    case ExoPlayer.STATE_ENDED:
                        stateString = "STATE_ENDED";
                        exoPlayer.stop(true);
                        playbackListener.onFinish();
                        break;
                    case ExoPlayer.STATE_READY:
                        stateString = "STATE_READY";
                        controlListener.onPlay();


                        // After the first start, READY ends any armed rebuffering timer and
                        // returns early, so onPrepared is not sent again and the stored state is
                        // not updated on that path.
                        if (playbackReady) {
                            if (bufferingPending) {
                                clearBufferingHandler();
                                return;
                            } else {
                                clearPlaybackStartingHandler();
                            }
                        }
                        // The first READY with playWhenReady marks playback as started, sends
                        // onPrepared once, and re-applies a layout stored before the frame size
                        // was known.
                        if (playWhenReady) {
                            playbackReady = true;
                            preparedListener.onPrepared();
                            if (pendingLayout) {
                                synchronized (stateLock) {
                                    applyVideoLayout(layout);
                                    pendingLayout = false;
                                }
                            }
                        }
                        break;
                    case ExoPlayer.STATE_BUFFERING:
                        stateString = "STATE_BUFFERING";
                        // Mid-playback, a rebuffer that lasts 6000 ms makes bufferingWaitRunnable
                        // report a pause; re-arming first ensures only one such callback is
                        // posted.
                        if (playbackReady) {
                            Logger.getInstance().debug(TAG, "ExoPlayer.STATE_BUFFERING: start runnable");
                            clearBufferingHandler();
                            bufferingPending = true;
                            mainHandler.postDelayed(bufferingWaitRunnable, 6000);
                        } else {
                            // Only arm the start timeout when coming from the idle state
                            if (ExoPlayerEngine.this.playbackState == ExoPlayer.STATE_IDLE) {
                                // The start timer is reset and posted again so only the latest
                                // transition out of idle can time out.
                                clearPlaybackStartingHandler();
                                playbackStartPending = true;
                                mainHandler.postDelayed(playbackStartingWaitRunnable, 6000);
                            }
                        }
                    default:
                        break;
                }
                // Recorded after the branches, so while a BUFFERING event is handled the field
                // still holds the state that came before it.
                ExoPlayerEngine.this.playbackState = playbackState;
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Logger.getInstance().debug(TAG, "onPositionDiscontinuity: " + reason);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Logger.getInstance().debug(TAG, "onRepeatModeChanged: " + repeatMode);
            }

            @Override
            public void onSeekProcessed() {
                Logger.getInstance().debug(TAG, "onSeekProcessed");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Logger.getInstance().debug(TAG, "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Logger.getInstance().debug(TAG, "onTimelineChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                // Mapped info is null before a track selection exists; in that case the lists are
                // left unchanged.
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

                if (mappedTrackInfo == null) {
                    return;
                }

                String msg = "";

                // Both lists are emptied before the loop, so tracks from an earlier stream never
                // stay next to the new ones.
                subtitleController.clear();
                trackLanguages.clear();

                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                    if (trackGroups.length == 0) {
                        continue;
                    }

                    // Tracks of renderers other than audio and text are only logged; audio and
                    // text tracks get ids and are registered.
                    int trackType = exoPlayer.getRendererType(i);
                    if (trackType != C.TRACK_TYPE_AUDIO && trackType != C.TRACK_TYPE_TEXT) {
                        int groupIndex = 0;

                        for (; groupIndex < trackGroups.length; groupIndex++) {
                            TrackGroup trackGroup = trackGroups.get(groupIndex);

                            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                Format format = trackGroup.getFormat(trackIndex);
                                String language = getLanguageOrDefault(format);
                                msg += format.sampleMimeType + ": " + format.codecs + ":" + language;
                            }
                            msg += ";  ";
                        }
                    } else {
                        int groupIndex = 0;

                        for (; groupIndex < trackGroups.length; groupIndex++) {
                            TrackGroup trackGroup = trackGroups.get(groupIndex);

                            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                Format format = trackGroup.getFormat(trackIndex);
                                String language = getLanguageOrDefault(format);
                                // For example renderer 1, group 2, track 0 gives id 1200, which is
                                // stored with its language and added to the subtitle or audio
                                // list.
                                int trackId = computeTrackId(i, groupIndex, trackIndex);
                                trackLanguages.put(trackId, language);

                                if (trackType == C.TRACK_TYPE_TEXT) {
                                    subtitleController.addSubtitleTrack(language, trackId);
                                } else if (trackType == C.TRACK_TYPE_AUDIO) {
                                    subtitleController.addAudioTrack(language, trackId);
                                }


                                msg += format.sampleMimeType + ": " + format.codecs + ":" + language + ":" + trackId;
                            }
                            msg += ";  ";
                        }
                    }
                }
                Logger.getInstance().debug(TAG, "onTracksChanged:" + msg);
            }
        });

        exoPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                Logger.getInstance().debug(TAG, "onRenderedFirstFrame");
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Logger.getInstance().debug(TAG, "onVideoSizeChanged");
                // These values feed getAspectRatio(), which setBounds() uses for the next layout.
                videoWidth = width;
                videoHeight = height;
                pixelAspectRatio = pixelWidthHeightRatio;
            }

        });

        // Logs the formats actually selected, one entry per non-null selection, and only when at
        // least one track is selected.
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onTracksChanged(AnalyticsListener.EventTime eventTime, TrackGroupArray trackGroups,
                                        TrackSelectionArray trackSelections) {
                String msg = "";
                boolean hasTracks = false;
                for (int selectionIndex = 0; selectionIndex < trackSelections.length; selectionIndex++) {
                    TrackSelection selection = trackSelections.get(selectionIndex);
                    if (selection != null) {
                        for (int trackIndex = 0; trackIndex < selection.length(); trackIndex++) {
                            Format format = selection.getFormat(trackIndex);
                            msg += format.sampleMimeType + ", " + format.codecs;
                            hasTracks = true;
                        }
                        msg += ";  ";
                    }
                }
                if (hasTracks) {
                    Logger.getInstance().debug(TAG, "AnalyticsListener.onTracksChanged:" + msg);
                }
            }
        });

        //The listener for subtitles
        exoPlayer.addTextOutput(this);
    }

    /**
     * The default factory handles local, asset and content URIs itself and hands http(s) URIs to
     * the HTTP factory carrying this engine's user agent and bandwidth meter.
     */
    private DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter
                                                               bandwidthMeter) {
        return new DefaultDataSourceFactory(this.activity, null,
                createHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Below API 18 this returns null and media sources are built without DRM.
     */
    private DrmSessionManager createDrmSessionManager(UUID uuid, String licenseUrl,
                                                      Map keyRequestProperties) throws UnsupportedDrmException {
        if (Util.SDK_INT < 18) {
            return null;
        }
        // With the flag set to false, a key request that carries its own license URL uses that
        // URL, and licenseUrl serves only as the default.
        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, false,
                        createHttpDataSourceFactory(bandwidthMeter));
        return
                new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER).setMultiSession(true).build(drmCallback);
    }

    /**
     * Fires 6000 ms after a mid-playback rebuffer that nothing has cancelled; it only tells the
     * control listener about a pause, and the player keeps trying to load.
     */
    private Runnable bufferingWaitRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.getInstance().debug(TAG, "mPlaybackBufferingWaitRunnable: onBufferingStart");
            bufferingPending = false;
            if (exoPlayer != null) {
                controlListener.onPause();
            }
        }
    };

    /**
     * Fires 6000 ms after the first BUFFERING that follows the idle state; it acts only if the
     * last reported state is still BUFFERING and the player is not READY, then stops and resets
     * the player and reports the failure as info.
     */
    private Runnable playbackStartingWaitRunnable = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null) {
                if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    if (exoPlayer.getPlaybackState() != ExoPlayer.STATE_READY) {
                        Logger.getInstance().debug(TAG, "mPlaybackStartingWaitRunnable: unable to start playback: " + exoPlayer.getPlaybackState());
                        exoPlayer.stop(true);
                        infoListener.onInfo("unable to start playback");
                    }
                }
            }
        }
    };
    /**
     * Packs the three indices into one decimal id, such as 2, 1, 3 giving 2130; ids stay distinct
     * as long as each renderer has fewer than 10 groups and each group fewer than 10 tracks.
     */
    private int computeTrackId(int renderIndex, int groupIndex, int trackIndex) {
        return 1000 * renderIndex + 100 * groupIndex + 10 * trackIndex;
    }

    @Override
    public int getVideoWidth() {
        return 1;
    }


    @Override
    public int getVideoHeight() {
        return (int) callOnMainThreadForResult(() -> this.getDurationInternal()).longValue() / 1000;
    }

    @Override
    public boolean isPlaying() {
        // Two separate UI-thread round trips; playing means READY or BUFFERING while playWhenReady
        // is set.
        int currentState = callOnMainThreadForResult(() -> this.getPlaybackStateInternal());
        return (currentState == Player.STATE_READY || currentState == Player.STATE_BUFFERING) && callOnMainThreadForResult(() -> this.getPlayWhenReadyInternal());
    }

    /**
     * Uses width over height, multiplied by the pixel ratio only when DeviceUtils reports
     * "mobile"; for example 720 by 576 gives 1.25, and with a pixel ratio of 1.4222 that becomes
     * about 1.778.
     */
    @Override
    protected float getAspectRatio() {
        if (exoPlayer != null && videoWidth != null && videoHeight != null) {
            float aspectRatio = (float) videoWidth / videoHeight;

            if (DeviceUtils.getTitle().equals("mobile")) {
                if (pixelAspectRatio != null) {
                    aspectRatio = aspectRatio * pixelAspectRatio;
                }
            }

            return aspectRatio;
        }

        return super.getAspectRatio();
    }

    @Override
    public void setDataSource(String url) {
        // Both DRM-related arguments are null here, so only the URL matters.
        setup(url, null, null);
    }

    @Override
    public void reset() {
        // Only reorders the container, surface and subtitle views; the player itself is not
        // touched.
        runOnUiThread(()->this.bringViewsToFront());
    }

    /**
     * isPlaying() blocks on the UI thread, so this callback must not arrive on that thread while a
     * helper is waiting.
     */
    @Override
    public void onConnectionTypeChanged(int connectionType) {
        this.connectionType = connectionType;

        boolean isPlaying = isPlaying();

        // Reload the stream when a connection is back and playback had stalled
        if (connectionType != -1) {
            // A reload restarts the same URL through setup() only if playback had started, is not
            // running now, and no rebuffer timer is still counting down.
            if (exoPlayer != null && !isPlaying && playbackReady) {
                if (!bufferingPending) {
                    setDataSource(url);
                }
            }
        }

        Logger.getInstance().debug(TAG, "connection type is: " + connectionType);
    }

    /**
     * Returns false for a null or non-"widevine" scheme, a null license URL, or a failure to build
     * the session manager; the manager is rebuilt only when the UUID or the license URL differs
     * from the stored one.
     */
    public boolean configureWidevineDrm(String url, String drmScheme, String licenseUrl) {
        boolean success = true;

        if (drmScheme != null) {
            if (drmScheme.equals("widevine")) {
                if (licenseUrl != null) {
                    boolean recreateDrm = false;

                    if (drmUuid != C.WIDEVINE_UUID){
                        drmUuid = C.WIDEVINE_UUID;
                        recreateDrm = true;
                    }

                    if (!licenseUrl.equals(drmLicenseUrl)){
                        drmLicenseUrl = licenseUrl;
                        recreateDrm = true;
                    }

                    // A new manager affects only sources built afterwards, so this must run before
                    // setup().
                    if (recreateDrm){
                        try {
                            drmSessionManager = createDrmSessionManager(drmUuid,drmLicenseUrl, null);
                        } catch (UnsupportedDrmException e) {
                            success = false;
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    success = false;
                }
            }
            else {
                success = false;
            }
        }
        else {
            success = false;
        }

        return success;
    }

    /**
     * The params are built on the calling thread and applied on the UI thread.
     */
    protected void applyVideoLayout(VideoRect layout) {
        RelativeLayout.LayoutParams params = toLayoutParams(layout);
        runOnUiThread(() -> applyLayoutParams(params));
    }

    /**
     * Without a dispatcher, player errors are only logged.
     */
    public ExoPlayerEngine(Activity activity, ViewGroup containerView, JsEventDispatcher eventDispatcher) {
        this(activity, containerView);
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Builds everything up front, player included, so the views and player exist as soon as
     * construction returns.
     */
    public ExoPlayerEngine(Activity activity, ViewGroup containerView) {
        super(activity);

        this.containerView = containerView;

        // The application's label is used for the user agent.
        String applicationName = DeviceUtils.getAppLabel(activity);
        userAgent = Util.getUserAgent(activity, applicationName);

        // Must be constructed on a thread with a looper, because the timers are posted here.
        mainHandler = new Handler();

        trackLanguages = new ConcurrentHashMap<Integer, String>();
        subtitleController = new SubtitleController();

        trackSelectorParameters = buildTrackSelectorParameters(null, null);

        playbackReady = false;
        pendingLayout = false;

        // Runs last because it needs activity, containerView, userAgent and the track and subtitle
        // holders set above.
        initPlayer();
    }
    /**
     * Null or empty languages fall back to "bul". Constraints on video size, bitrate and viewport
     * are left unlimited, and the selector may exceed them or renderer capabilities when no track
     * fits.
     */
    private DefaultTrackSelector.Parameters buildTrackSelectorParameters(String subtitleLanguage,
                                                                         String audioLanguage) {

        String bulLang = "bul";

        if (subtitleLanguage == null || subtitleLanguage.isEmpty()) {
            subtitleLanguage = bulLang;
        }

        if (audioLanguage == null || audioLanguage.isEmpty()) {
            audioLanguage = bulLang;
        }

        return new DefaultTrackSelector.ParametersBuilder(activity)
                .setPreferredAudioLanguage(audioLanguage)
                .setPreferredTextLanguage(subtitleLanguage)
                .setSelectUndeterminedTextLanguage(true)
                .setDisabledTextTrackSelectionFlags(0)
                .setForceLowestBitrate(false)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE)
                .setMaxVideoBitrate(Integer.MAX_VALUE)
                .setExceedVideoConstraintsIfNecessary(true)
                .setExceedAudioConstraintsIfNecessary(true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setViewportSize(Integer.MAX_VALUE, Integer.MAX_VALUE, /* orientationMayChange= */ false)
                .build();
    }

    /**
     * Computes the video rectangle inside the container and an optional clip rectangle for parts
     * that lie outside it, then applies both.
     */
    @Override
    public void setBounds(int left, int top, int width, int height, String fill) {
        // Negative top/left values stay as crop offsets, positive ones become margins
        int extraWidth = 0;

        int topMargin;
        // For example top = 20 becomes a margin of 20 with no crop offset, while top = -50 keeps a
        // margin of 0 and an offset of -50.
        if (top < 0) {
            topMargin = 0;
        } else {
            topMargin = top;
            top = 0;
        }

        int leftMargin;
        if (left < 0) {
            leftMargin = 0;
        } else {
            leftMargin = left;
            left = 0;
        }

        float aspectRatio = getAspectRatio();
        DisplayInfo displayInfo = DisplayInfo.from(activity);
        viewportCrop = null;

        int extraHeight;
        if (containerView != null) {
            int containerWidth = containerView.getWidth();
            int containerHeight = containerView.getHeight();

            // Trimming happens only with no positive margins, the fill mode "fit", and a requested
            // size that is larger than the container in at least one direction.
            if (topMargin == 0 && leftMargin == 0 && (containerWidth < width || containerHeight < height) && fill.equals("fit")) {
                // For example a 2200 by 1200 request at left -100, top -50 in a 1920 by 1080
                // container gives extraHeight = -(1200 - 1080 - 50) = -70 and extraWidth = -(2200
                // - 1920 - 100) = -180, and the size shrinks to 1920 by 1080.
                extraHeight = top <= 0 ? -(height - containerHeight + top) : 0;

                if (left <= 0) {
                    extraWidth = -(width - containerWidth + left);
                }

                width = containerWidth;
                height = containerHeight;
            }
            else {
                extraHeight = 0;
            }
        }
        else {
            extraHeight = 0;
        }
        // VideoRect.layout() works with the trimmed size, the margins and the current aspect
        // ratio.
        layout = VideoRect.layout(aspectRatio, leftMargin, topMargin, width, height, fill, displayInfo);

        // Continuing that example, the clip becomes Rect(100, 50, 1640, 960) and the layout moves
        // down by 50 and right by 100. With no negative values viewportCrop stays null, which
        // clears any earlier clip.
        if (top < 0 || left < 0 || extraWidth < 0 || extraHeight < 0) {
            viewportCrop = new Rect(-left, -top, width + left + extraWidth, height + top + extraHeight);
            layout = new VideoRect(layout.getWidth(), layout.getHeight(), layout.getTop() - top, layout.getLeft() - left, layout.getRight(), layout.getBottom());
        }

        // Before the first ready frame the aspect ratio may be the base-class fallback, so the
        // READY handler applies the stored layout a second time.
        if (!playbackReady) {
            synchronized (stateLock) {
                pendingLayout = true;
            }
        }

        // The layout is applied now even when pending, so the views are placed at once and
        // corrected later.
        applyVideoLayout(layout);
    }


    /**
     * Brings the container forward first, then the surface, then the subtitles, so subtitles end
     * on top.
     */
    private void bringViewsToFront() {
        if (containerView != null) {
            containerView.bringToFront();
        }
        if (surfaceView != null) {
            surfaceView.bringToFront();
        }
        if (subtitleView != null) {
            subtitleView.bringToFront();
        }
    }

    /**
     * Lambda targets for the two blocking UI-thread helpers below.
     */
    private interface ResultSupplier<T>
    {
        T get();
    }

    private interface MainThreadTask
    {
        void run();
    }
    /**
     * Blocks the calling thread until the UI thread has run the task. The semaphore is released
     * only after the task returns. If the wait is interrupted, the result may still be unset and
     * null is returned, which the callers then unbox.
     */
    private <T> T callOnMainThreadForResult(ResultSupplier<T> task) {
        // The semaphore starts with zero permits, so acquire() blocks until the posted task
        // releases it.
        Semaphore mutex = new Semaphore(0);
        AtomicReference<T> result = new AtomicReference<>();
        // The task is posted as-is; if this runs on the UI thread and the post is queued rather
        // than run at once, acquire() never returns.
        runOnUiThread(() -> {
            storeResultAndRelease(result, task, mutex);
        });

        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // For the boxed getters used here, a null result is unboxed by callers and throws.
        return result.get();
    }

    /**
     * Same handshake as above, without a result; it returns once the task has finished or the wait
     * was interrupted.
     */
    private void runOnMainThreadAndWait(MainThreadTask task) {
        Semaphore mutex = new Semaphore(0);
        runOnUiThread(() -> {
            runTaskAndRelease(task, mutex);
        });

        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is stored before the release, so the waiting thread always sees it after
     * acquire() returns.
     */
    private static <T> void storeResultAndRelease(AtomicReference<T> result, ResultSupplier<T> task, Semaphore mutex){
        result.set(task.get());
        mutex.release();
    }

    private static void runTaskAndRelease(MainThreadTask task, Semaphore mutex){
        task.run();
        mutex.release();
    }

    /**
     * Each of these wrappers touches exoPlayer directly and is meant to run through the blocking
     * helpers on the UI thread.
     */
    private Long getDurationInternal() {
        return exoPlayer.getDuration();
    }
    private Long getCurrentPositionInternal() {
        return exoPlayer.getCurrentPosition();
    }
    private Timeline getCurrentTimelineInternal() {
        return exoPlayer.getCurrentTimeline();
    }
    private Integer getCurrentPeriodIndexInternal() {
        return exoPlayer.getCurrentPeriodIndex();
    }
    private Integer getPlaybackStateInternal() {
        return exoPlayer.getPlaybackState();
    }
    private Boolean getPlayWhenReadyInternal() {
        return exoPlayer.getPlayWhenReady ();
    }
    private void stopPlayerInternal(){
        exoPlayer.stop();
    }
    private void releasePlayerInternal(){
        exoPlayer.clearVideoSurface();
        exoPlayer.release();
    }
    private void pausePlayerInternal(){
        exoPlayer.setPlayWhenReady (false);
    }
    private void setVideoSurfaceInternal(){
        exoPlayer.setVideoSurfaceView(surfaceView);
    }
    /**
     * Stops first so a source already playing is dropped before the new one is prepared, then
     * starts playback as soon as it is ready.
     */
    private void prepareAndPlayInternal(MediaSource mediaSource){
        exoPlayer.stop();
        exoPlayer.prepare(mediaSource);
        exoPlayer.setPlayWhenReady(true);
    }


    private void resumePlayerInternal(){
        exoPlayer.setPlayWhenReady (true);
    }
    private void seekPlayerInternal(long position){
        exoPlayer.seekTo (position);
    }


    /**
     * Reads viewportCrop when it runs on the UI thread, so it applies whatever clip the latest
     * setBounds() left behind.
     */
    private void applyLayoutParams(RelativeLayout.LayoutParams params) {
        surfaceView.setLayoutParams(params);

        if (viewportCrop != null) {
            Logger.getInstance().debug(TAG, "setViewportCrop (w:"+(viewportCrop.right-viewportCrop.left)+", h:"+(viewportCrop.bottom - viewportCrop.top)+", t:"+viewportCrop.top+", l:"+viewportCrop.left+", r:"+viewportCrop.right+", b:"+viewportCrop.bottom+", rP:"+(params.width-params.rightMargin)+", bP:"+(params.height-params.bottomMargin)+")");
        }
        // Passing null removes any earlier clip.
        surfaceView.setClipBounds(viewportCrop);
        Logger.getInstance().debug(TAG, "setViewportState (w:"+(params.width)+", h:"+params.height+", t:"+params.topMargin+", l:"+params.leftMargin+", r:"+params.rightMargin+", b:"+params.bottomMargin+", rP:"+(params.width-params.rightMargin)+", bP:"+(params.height-params.bottomMargin)+")");

        // The subtitle view gets identical params so captions stay within the video rectangle.
        if (subtitleView != null) {
            subtitleView.setLayoutParams(params);
        }
    }

    private void clearVideoSurfaceInternal(){
        exoPlayer.clearVideoSurface();
    }
    @Override
    public int getCurrentPosition() {
        return url == null || surfaceView == null ? 0 : isPlaying() ? 1 : 2;
    }
    /**
     * Subtracts the period's offset in its window from the player position and truncates to
     * seconds; for example 95500 ms at an offset of 5000 ms gives 90, and an empty timeline gives
     * the raw position, here 95.
     */
    @Override
    public int getDuration() {
        long currentPosition = callOnMainThreadForResult(() -> this.getCurrentPositionInternal());
        Timeline timeline = callOnMainThreadForResult(() -> this.getCurrentTimelineInternal());
        long duration =0;
        if (!timeline.isEmpty()) {
                    int currentWindowIndex = callOnMainThreadForResult(() -> this.getCurrentPeriodIndexInternal());
                    duration = currentPosition - timeline.getPeriod(
                            currentWindowIndex, this.reusablePeriod).getPositionInWindowMs();
                } else {
                    duration = currentPosition;
                }
        return (int)(duration/1000);
    }

    @Override
    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    /**
     * Order matters: stop and clear the old playback, reattach the surface, reset per-stream
     * state, then build and prepare the new source on the UI thread.
     */
    @Override
    public void setup(String url, String licenseServer, String callbackURL) {
        // stop() clears the video surface, so the next step must attach it again.
        stop();

        runOnMainThreadAndWait(()->this.setVideoSurfaceInternal());

        playbackReady = false;
        this.url = url;

        Uri uri = Uri.parse(url);
        // The "slng" and "alng" query parameters choose the preferred subtitle and audio language;
        // when they are absent the default "bul" applies.
        trackSelectorParameters = buildTrackSelectorParameters(uri.getQueryParameter("slng"), uri.getQueryParameter("alng"));
        trackSelector.setParameters(trackSelectorParameters);
        subtitleController.clear();
        // Cleared so layouts computed before the new stream reports its size use the base-class
        // aspect ratio.
        videoWidth = null;
        videoHeight = null;
        pixelAspectRatio = null;
        // Built on the calling thread using the DRM manager configured before this call.
        MediaSource mediaSource = createMediaSource(uri);
        runOnMainThreadAndWait(()->this.prepareAndPlayInternal(mediaSource));



        DeviceUtils.setPlaybackState(PlaybackState.STATE_PLAYING);
    }

    @Override
    public void setControlListener(PlayerControlListener listener) {
        this.controlListener = listener;
    }

    @Override
    public void setPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void resume() {
        if (exoPlayer != null) {
            runOnMainThreadAndWait(() -> this.resumePlayerInternal());
        } else {
            initPlayer();
        }

        if (bufferingCompleteListener != null) {
            bufferingCompleteListener.run();
        }
    }

    /**
     * Only clears playWhenReady, so the player keeps its source and position for resume().
     */
    @Override
    public void pause() {
        runOnMainThreadAndWait(()->this.pausePlayerInternal());

        clearBufferingHandler();
        clearPlaybackStartingHandler();
        DeviceUtils.setPlaybackState(PlaybackState.STATE_PAUSED);

        // Remembered so stop() still stops a player that isPlaying() reports as not playing.
        pausedByUser = true;
    }

    /**
     * Leaves the views and the player instance alive so setup() can reuse them.
     */
    @Override
    public void stop() {
        if (exoPlayer != null) {
            // Stops and resets the player only when it is playing or was paused by the user.
            if (isPlaying() || pausedByUser) {
                runOnMainThreadAndWait(()->this.stopPlayerInternal());
            }

            // The surface is detached every time, and setup() attaches it again.
            runOnMainThreadAndWait(()->this.clearVideoSurfaceInternal());

            clearBufferingHandler();
            clearPlaybackStartingHandler();
        }

        // Clearing is skipped once the surface has been destroyed.
        if (surfaceView != null && surfaceReady) {
            DeviceUtils.clearSurface(surfaceView.getHolder().getSurface());
        }

        // Resetting these flags means the next READY after setup() counts as a fresh start.
        playbackReady = false;
        pausedByUser = false;
    }

    /**
     * Timers are cancelled first so neither fires against a released player.
     */
    @Override
    public void onDestroy() {
        clearBufferingHandler();
        clearPlaybackStartingHandler();

        if (this.isPlaying()) {
            runOnMainThreadAndWait(()->this.stopPlayerInternal());
        }
        // Detaches the surface before release, on the UI thread; exoPlayer itself stays non-null
        // afterwards.
        runOnMainThreadAndWait(()->this.releasePlayerInternal());

        // Nulling the views makes later bringViewsToFront() and onCues() calls skip them.
        if (surfaceView != null) {
            containerView.removeView(surfaceView);
            surfaceView = null;
        }


        if (subtitleView != null) {
            containerView.removeView(subtitleView);
            subtitleView = null;
        }
    }

    /**
     * Reflects the lists built during the last track change; setup() empties them until the next
     * one.
     */
    @Override
    public String getTracksJson() {
        return subtitleController.toJson();
    }

    /**
     * The index is an id from computeTrackId(); -1 or an unknown id gives a null language, which
     * falls back to "bul", while the current text preference is kept.
     */
    @Override
    public void setAudioTrack(int audioIndex) {
        String language = null;

        if (audioIndex != -1) {
            language = trackLanguages.get(audioIndex);
        }
        // Takes the first preferred text language, which buildTrackSelectorParameters() always
        // sets.
        applyTrackPreferences(language, trackSelectorParameters.preferredTextLanguages.get(0));
    }

    @Override
    public void setSubtitleTrack(int subtitleIndex) {
        String language = null;

        if (subtitleIndex != -1) {
            language = trackLanguages.get(subtitleIndex);
        }

        applyTrackPreferences(trackSelectorParameters.preferredAudioLanguages.get(0), language);
    }

    /**
     * Seeks to the given number of seconds, converted to milliseconds, and only while the player
     * is READY.
     */
    @Override
    public void setVideoTrack(int position)
    {
        if (callOnMainThreadForResult(() -> this.getPlaybackStateInternal()) == Player.STATE_READY) {
            long positionMs = position * 1000;
            runOnMainThreadAndWait(() -> this.seekPlayerInternal(positionMs));
        }
    }

    /**
     * Cancels both timers before resuming so neither fires during the lifecycle change.
     */
    @Override
    public void onStart() {
        clearBufferingHandler();
        clearPlaybackStartingHandler();
        resume();
    }


    /**
     * pause() clears the same timers again and records a user pause, so a later stop() still stops
     * the player.
     */
    @Override
    public void onStop() {
        clearBufferingHandler();
        clearPlaybackStartingHandler();
        pause();
    }


    /**
     * Parameter order differs from buildTrackSelectorParameters(), which takes the subtitle
     * language first; the call swaps them to match.
     */
    private void applyTrackPreferences(String audioLang, String subtitleLang)
    {
        clearBufferingHandler();
        clearPlaybackStartingHandler();
        // Replacing the parameters makes the selector re-evaluate tracks; both timers are cleared
        // first so the resulting re-buffer is not reported as a stall.
        trackSelectorParameters = buildTrackSelectorParameters(subtitleLang, audioLang);
        trackSelector.setParameters(trackSelectorParameters);
    }

    @Override
    public String getTitle() {
        return "ExoPlayer";
    }

    /**
     * Cues arrive through the TextOutput registered in initPlayer() and are dropped once
     * onDestroy() has removed the view.
     */
    @Override
    public void onCues(List<Cue> cueList) {
        if (subtitleView != null) {
            subtitleView.onCues(cueList);
        }
    }

}
