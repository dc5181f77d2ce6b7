/*
 * Plays DVB channels through an Android TvView on API 26 and later, inserted into the host view
 * group and driven through the Player2-style methods of its base class. The constructor builds the
 * TvView and registers an input-manager callback. setup then resolves a URL to a ServiceStarter
 * channel and either tunes it, seeks within its time-shift buffer, or leaves it playing. TvView
 * callbacks write shared state back: videoReady, the track lists in SubtitleController and
 * trackIndex, and the time-shift positions stored on currentChannel. The prepared, playback and
 * info listeners are fired from onVideoUnavailable, and most methods check the SDK level and
 * tvView first, so they do nothing on older releases or after release.
 */
package app.dvb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.tv.TvContentRating;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.device.DisplayInfo;
import app.device.ServiceStarter;
import app.device.SubtitleController;
import app.device.VideoRect;
import app.log.Logger;
import player.api.Player2;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DvbPlayer extends MediaPlayerBase {
    private final static String TAG = "DvbPlayer";
    public static List entries;

    /**
     * Builds the layout params on the calling thread and posts only the assignment to the UI
     * thread. tvView is checked inside the runnable because it may have been released by the time
     * the runnable runs.
     */
    protected void applyLayoutParams(final VideoRect videoRect) {
        final RelativeLayout.LayoutParams layoutParams = PlayerBase.toLayoutParams(videoRect);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tvView != null)
                    tvView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    void runOnUiThread(Runnable runnable) {
        super.runOnUiThread(runnable);
    }

    /**
     * Set only after the TvView has been built and attached, so createTvView runs its body once;
     * it is never cleared, even by releaseTvView.
     */
    private boolean created;
    /**
     * Run by resume whenever it is non-null.
     */
    private Runnable pendingTask;
    /**
     * Written under stateLock by setBounds, and only while video is ready.
     */
    private boolean pendingUpdate;
    private boolean released;
    /**
     * Channel last passed to playChannel; read by the TvView callbacks and tuned again by resume
     * and onStart.
     */
    ServiceStarter currentChannel;
    /**
     * Track description last logged by onTracksChanged; it is reset to "" whenever video becomes
     * available or unavailable, so the next track list is logged again.
     */
    String trackSummary = "";
    /**
     * True from onVideoAvailable until onVideoUnavailable or stop; isPlaying, setup, pause and the
     * lifecycle methods all depend on it.
     */
    boolean videoReady = false;
    /**
     * Flipped only by pause, and only when a time-shift pause or resume call is actually issued.
     */
    boolean paused = false;
    private boolean supportsTvView;
    private final Object stateLock = new Object();
    private TvView tvView;
    private TvInputManager tvInputManager;
    /**
     * Child of the root that was visible before the TvView was added; it is raised again
     * afterwards so it stays drawn above the video.
     */
    private View overlayView;
    private View addedView;

    private int sequence = 0;
    private ViewGroup container;
    private String lastUrl;

    private ViewGroup rootView;
    /**
     * Maps the 1-based position of each track in the last sorted track list to its language, with
     * "" for none.
     */
    private ConcurrentHashMap<Integer, String> trackIndex;
    private SubtitleController subtitleController;
    /**
     * Returns the first child whose visibility is VISIBLE, scanning in child order; returns null
     * for an empty group or when no child is visible.
     */
    private View findVisibleChild(ViewGroup view) {
        for (int i = 0; i < view.getChildCount() ; i++ ) {
            final View child = view.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                Logger.getInstance().debug(TAG, "getVisibleChildView: " + describeView(child));
                return child;
            }
        }
        return null;
    }

    private void layoutChild(ViewGroup view) {
    }

    /**
     * Formats a view as id/visibility/toString/top-height/left-width for debug logs.
     */
    private String describeView(View view) {
        return view.getId() + "/" + view.getVisibility() + "/" + view.toString()
                + "/" + view.getTop() + "-" + view.getHeight()
                + "/" + view.getLeft() + "-" + view.getWidth();
    }
    /**
     * Created without a Looper, so it is bound to the looper of the thread that constructs this
     * player. Input-manager callbacks are delivered on that thread; the override only logs message
     * names.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public String getMessageName(Message message) {
            Logger.getInstance().debug(TAG, "mTvInputManagerHandler:massage:" + message);
            return super.getMessageName(message);
        }
    };

    /**
     * Registered in createTvView and unregistered in releaseTvView. Its hooks only log and pass on
     * to the base class.
     */
    private final TvInputManager.TvInputCallback inputCallback = new TvInputManager.TvInputCallback() {
        @Override
        public void onInputAdded(String s) {
            Logger.getInstance().debug(TAG, "mTvInputManagerCB:onInputAdded:" + s);
        }

        @Override
        public void onInputRemoved(String s) {
            Logger.getInstance().debug(TAG, "mTvInputManagerCB:onInputRemoved:" + s);
            super.onInputRemoved(s);
        }

        @Override
        public void onInputStateChanged(String s, int i) {
            Logger.getInstance().debug(TAG, "mTvInputManagerCB:onInputStateChanged:" + s + ":" + i);
            super.onInputStateChanged(s, i);
        }

        @Override
        public void onInputUpdated(String s) {
            super.onInputUpdated(s);
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public void onTvInputInfoUpdated(TvInputInfo tvInputInfo) {
            Logger.getInstance().debug(TAG, "mTvInputManagerCB:onInputUpdated:" + tvInputInfo);
            super.onTvInputInfoUpdated(tvInputInfo);
        }

    };

    /**
     * Copies time-shift positions reported by the TvView into the current channel. Each hook reads
     * currentChannel into a local first, so a concurrent playChannel cannot swap it between the
     * null check and its use.
     */
    private final TvView.TimeShiftPositionCallback timeShiftCallback =
            new TvView.TimeShiftPositionCallback() {
                @Override
                public void onTimeShiftCurrentPositionChanged(String inputId, long timeMs) {
                    ServiceStarter currentChannel = DvbPlayer.this.currentChannel;
                    if( null != currentChannel) {
                        currentChannel.setPosition(timeMs);
                    }
                    super.onTimeShiftCurrentPositionChanged(inputId, timeMs);
                }

                @Override
                public void onTimeShiftStartPositionChanged(String inputId, long timeMs) {
                    ServiceStarter currentChannel = DvbPlayer.this.currentChannel;
                    if( null != currentChannel) {
                        // diff is the old start minus the new start, for example 10000 - 12000 =
                        // -2000 when the buffer start moves forward 2 s. The two offsets show how
                        // far the new start and the channel's time base lag behind the wall clock.
                        long diff = currentChannel.getStartPosition() - timeMs;
                        long tsPos = currentChannel.getTimeBase();
                        long nowTime = System.currentTimeMillis();
                        currentChannel.setStartPosition(timeMs);
                        Logger.getInstance().debug(TAG, "TvView.onTimeShiftStartPositionChanged:" + inputId + ":"
                                + timeMs + ", diff:" + diff + ", offset:"
                                + (nowTime - timeMs) + ", TSoffset:" + (nowTime - tsPos));
                    }
                    super.onTimeShiftStartPositionChanged(inputId, timeMs);
                }

            };



    /**
     * Receives playback events for the TvView, keeps videoReady and the track lists current, and
     * forwards events to the Player2 listeners.
     */
    private final TvView.TvInputCallback viewCallback = new TvView.TvInputCallback() {
        @Override
        public void onChannelRetuned(String inputId, Uri channelUri) {
            Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onChannelRetuned:" + channelUri);
            super.onChannelRetuned(inputId, channelUri);
        }

        @Override
        public void onConnectionFailed(String inputId) {
            super.onConnectionFailed(inputId);
        }

        @Override
        public void onContentAllowed(String inputId) {
            super.onContentAllowed(inputId);
        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {
            Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onContentBlocked:" + rating);
            super.onContentBlocked(inputId, rating);
        }

        @Override
        public void onDisconnected(String inputId) {
            super.onDisconnected(inputId);
        }

        @Override
        public void onTimeShiftStatusChanged(String inputId, int status) {

            // A status outside the four known constants is logged with an empty name.
            String timeShiftStatus = "";
            switch (status) {
                case TvInputManager.TIME_SHIFT_STATUS_AVAILABLE:
                    timeShiftStatus = "AVAILABLE";
                    break;
                case TvInputManager.TIME_SHIFT_STATUS_UNAVAILABLE:
                    timeShiftStatus = "UNAVAILABLE";
                    break;
                case TvInputManager.TIME_SHIFT_STATUS_UNKNOWN:
                    timeShiftStatus = "UNKNOWN";
                    break;
                case TvInputManager.TIME_SHIFT_STATUS_UNSUPPORTED:
                    timeShiftStatus = "UNSUPPORTED";
                    break;
            }
            Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onTimeShiftStatusChanged:" + status + ":"
                    + timeShiftStatus);
            super.onTimeShiftStatusChanged(inputId, status);
        }

        @Override
        public void onTrackSelected(String inputId, int type, String trackId) {
            Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onTrackSelected:" + trackId);
            super.onTrackSelected(inputId, type, trackId);
        }

        // Rebuilds both track collections from scratch on every call, so tracks that disappear are
        // dropped.
        @Override
        public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
            subtitleController.clear();
            trackIndex.clear();
            // List.sort is a default method that exists only from API 24. Below that, tracks keep
            // the input's order, so indices can differ between devices. Sorting by id ignoring
            // case gives stable numbers: ids "a2" and "A1" become A1=1 and a2=2.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M){
                tracks.sort(new Comparator<TvTrackInfo>() {
                    @Override
                    public int compare(TvTrackInfo o1, TvTrackInfo o2) {
                        return o1.getId().compareToIgnoreCase(o2.getId());
                    }
                });
            }
            int trackIdx = 0;
            String trSum = "";
            for (TvTrackInfo ti : tracks) {
                // Incremented before use, so track indices start at 1.
                trackIdx++;
                int tt = ti.getType();
                String trackType = "";
                switch(ti.getType()) {
                    case TvTrackInfo.TYPE_AUDIO: trackType = "audio"; break;
                    case TvTrackInfo.TYPE_SUBTITLE: trackType = "subt"; break;
                    case TvTrackInfo.TYPE_VIDEO: trackType = "video"; break;
                }
                // Used only for the log summary; audio fields are appended only for audio tracks,
                // and video fields only for video tracks.
                String trj = new StringBuilder()
                        .append("TvTrackInfo{") .append(trackType)
                        .append(",").append(ti.getId())
                        .append(",").append(ti.getLanguage())
                        .append(", descr=").append(ti.getDescription())
                        .append(tt == TvTrackInfo.TYPE_AUDIO ? ", aChanCnt="+ti.getAudioChannelCount() : "")
                        .append(tt == TvTrackInfo.TYPE_AUDIO ? ", aSampleRate="+ti.getAudioSampleRate() : "")
                        .append(tt == TvTrackInfo.TYPE_VIDEO ? ", vWidth="+ti.getVideoWidth() : "")
                        .append(tt == TvTrackInfo.TYPE_VIDEO ? ", vHeight="+ti.getVideoHeight() : "")
                        .append(tt == TvTrackInfo.TYPE_VIDEO ? ", vFrameRate="+ti.getVideoFrameRate() : "")
                        .append(tt == TvTrackInfo.TYPE_VIDEO ? ", vPixelAspectRatio="+ti.getVideoPixelAspectRatio() : "")
                        .append("}").toString();
                trSum += trj + ", ";
                String language = ti.getLanguage();
                // A null language is stored as "" because ConcurrentHashMap rejects null values;
                // the controller still receives the raw language below.
                trackIndex.put(trackIdx, language == null ? "" : language);
                // Subtitle and audio tracks are registered with the same 1-based index stored in
                // trackIndex; video tracks are recorded only in trackIndex.
                if( ti.getType() == TvTrackInfo.TYPE_SUBTITLE ) {

                        subtitleController.addSubtitleTrack(language, trackIdx);
                } else if( ti.getType() == TvTrackInfo.TYPE_AUDIO ) {

                        subtitleController.addAudioTrack(language, trackIdx);
                }
                // While the channel is not ready, each track pushes the channel's video size to
                // the controller, with fixed values 0.0 and 1.0 for the last two arguments.
                if( !currentChannel.isReady()) {
                    subtitleController.setVideoInfo(currentChannel.getVideoWidth(), currentChannel.getVideoHeight(), 0.0f,1.0f);
                }
            }
            // Logs only when the summary differs from the last one logged, which suppresses
            // repeated identical track lists.
            if (!trackSummary.equals(trSum)) {
                trackSummary = trSum;

                Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onTracksChanged: " + trSum);
            }
            super.onTracksChanged(inputId, tracks);
        }

        // Turns captions on and marks video as ready. isPlaying depends on videoReady, so it can
        // only return true after this callback.
        @Override
        public void onVideoAvailable(String inputId) {
            trackSummary = "";
            tvView.setCaptionEnabled(true);

            videoReady = true;
            layoutChild(rootView);
            layoutChild(tvView);
            super.onVideoAvailable(inputId);
        }

        @Override
        public void onVideoSizeChanged(String inputId, int width, int height) {
            Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onVideoSizeChanged:" + width + "/"
                    + height);
            super.onVideoSizeChanged(inputId, width, height);
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
            trackSummary = "";
            String videoReason = "";
            switch(reason) {
                case TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN: videoReason = "UNKNOWN"; break;
                // Tuning resets the position to 0 and counts as prepared. It is not passed to the
                // info listener, because of the check further down.
                case TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING: {
                    videoReason = "TUNING";
                    currentChannel.setPosition(0);
                    final Player2.PreparedListener listener = preparedListener;
                    if (listener != null ) {
                        listener.onPrepared();
                    }
                } break;
                // A weak signal ends playback through the playback listener. It is also reported
                // to the info listener as "WEAK_SIGNAL".
                case TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL: {
                    videoReason="WEAK_SIGNAL";

                    Player2.PlaybackListener listener = playbackListener;
                    if(listener != null) {
                        listener.onFinish();
                    }
                } break;
                case TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING: videoReason="BUFFERING"; break;
                case TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY: videoReason="AUDIO_ONLY"; break;
            }
            // Cleared for every reason, including buffering, so isPlaying returns false while the
            // stream buffers.
            videoReady = false;
            Logger.getInstance().debug(TAG, "TvView.TvInputCallback:onVideoUnavailable:" + reason + ":"
                    + videoReason);

            // A reason code outside the listed constants reaches the info listener as an empty
            // string.
            if(!videoReason.equals("TUNING")) {
                Player2.InfoListener listener = infoListener;
                if (listener != null) {
                    listener.onInfo(videoReason);
                }
            }
            super.onVideoUnavailable(inputId, reason);
        }
    };
    private Context appContext;
    String tunedChannelId;
    Uri tunedChannelUri;


    /**
     * rootView and container both refer to the given view group. ServiceStarter is initialized
     * before the TvView is created, so channel lookups in setup can work from the first call.
     */
    public DvbPlayer(Activity activity, ViewGroup view) {
        super(activity);
        container = view;
        lastUrl = null;
        pendingUpdate = false;
        released = false;
        // False only for one manufacturer and model pair, compared in lower case.
        supportsTvView = !(
                (Build.MANUFACTURER.toLowerCase().equals("selnelor")) &&
                (Build.MODEL.toLowerCase().equals("a312")));

        this.appContext = activity.getApplicationContext();
        this.rootView = view;
        trackIndex = new ConcurrentHashMap<>();
        subtitleController = new SubtitleController();

        ServiceStarter.initialize(this.activity.getApplicationContext());

        createTvView();
    }

    /**
     * Records the tuned id and uri only when a tune call is actually made.
     */
    private void tuneChannel(final String channelId, final Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null ) {
            tvView.tune(channelId, uri);
            tunedChannelId = channelId;
            tunedChannelUri = uri;
        }
    }



    /**
     * Detaches both callbacks before dropping tvView, because onVideoAvailable and other hooks
     * dereference tvView. Because created stays true, a later resume does not rebuild the view,
     * and most methods then do nothing because tvView is null.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void releaseTvView() {
        if (tvView == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null) {
            tvView.releasePointerCapture();
            tvView.clearFocus();
            tvView.setCallback(null);
            tvView.setTimeShiftPositionCallback(null);
            rootView.removeView(tvView);
            tvView = null;
            tvInputManager.unregisterCallback(inputCallback);
        }
    }


    /**
     * Synchronized so that two callers cannot both build a view. Below API 26 it returns with
     * created still false, so every resume tries again. The overlay is captured before the TvView
     * is added, so the TvView itself is never chosen; raising the overlay after addView keeps it
     * on top.
     */
    private synchronized void createTvView() {
        if (created) return;

        overlayView = findVisibleChild(rootView);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tvInputManager = (TvInputManager) appContext.getSystemService(Context.TV_INPUT_SERVICE);
            tvInputManager.registerCallback(inputCallback, messageHandler);
            // Subclass whose hooks only record the last added child and log events before
            // delegating.
            tvView = new TvView(appContext) {
                @Override
                public void onViewAdded(View view) {
                    addedView = view;
                    Logger.getInstance().debug(TAG, "TvView:onViewAdded:" + addedView.toString());
                    super.onViewAdded(view);
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                }

                @Override
                protected void onVisibilityChanged(View changedView, int visibility) {

                    String vis = "";
                    switch (visibility) {
                        case View.VISIBLE:
                            vis = "VISIBLE";
                        break;
                        case View.INVISIBLE:
                            vis = "INVISIBLE";
                        break;
                        case View.GONE:
                            vis = "GONE";
                        break;
                    }
                    Logger.getInstance().debug(TAG, "TvView:onVisibilityChanged: " + vis);
                    super.onVisibilityChanged(changedView, visibility);
                }

                @Override
                protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                }
            };
            tvView.setCallback(viewCallback);
            tvView.setTimeShiftPositionCallback(timeShiftCallback);
            layoutChild(rootView);
            rootView.addView(tvView);
            if( overlayView != null)
                overlayView.bringToFront();
            created = true;
        }

    }

    /**
     * Tunes first and then replaces currentChannel, so the callbacks see the new channel from this
     * point on. The track lists are cleared so that no stale tracks are reported until the next
     * onTracksChanged.
     */
    public void playChannel(ServiceStarter streamer) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null ) {
            tuneChannel( streamer.getChannel().getId(), streamer.getUri() );
            currentChannel  = streamer;
            ServiceStarter.startService(this.appContext, streamer.getServiceId());
            subtitleController.clear();
            trackIndex.clear();
        }
    }

    /**
     * Always 0; playback position is tracked on currentChannel through the time-shift callback
     * instead.
     */
    @Override
    public int getCurrentPosition() {
        return 0;
    }

    /**
     * Tunes the saved channel again if the view exists; otherwise it tries to build the view. Any
     * pending task runs afterwards in both cases.
     */
    @Override
    public void resume() {
        if (tvView != null && created && currentChannel != null) {
            playChannel(currentChannel);
        }

        if(!created) {
            createTvView();
        }

        Runnable task = this.pendingTask;
        if (task != null) {
            task.run();
        }
    }

    /**
     * Reports the channel duration only while isPlaying is true, and 0 otherwise.
     */
    @Override
    public int getDuration() {
        if( tvView != null && isPlaying() ) {
            return (int) currentChannel.getDurationMillis() / 1000;
        }
        return 0;
    }

    @Override
    public void setVideoTrack(int type) {
    }

    /**
     * The JSON comes from the audio and subtitle tracks last collected by onTracksChanged.
     */
    @Override
    public String getTracksJson() {
        return subtitleController.toJson();
    }

    @Override
    public int getVideoWidth() {
        return 4;
    }

    @Override
    public int getVideoHeight() {
        return currentChannel == null ? 0 : (int) currentChannel.getDurationMillis() / 1000;
    }

    /**
     * True only when video has been reported available and pause has not left the player paused.
     */
    @Override
    public boolean isPlaying() {
        return videoReady && !paused;
    }

    /**
     * Passes the path to setup without any DRM settings.
     */
    @Override
    public void setDataSource(String path) {
        setup(path, null, null);
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public void setPlaybackListener(Player2.PlaybackListener listener) {
        playbackListener = listener;
    }

    /**
     * seekPos stays -1 unless video is ready on the same channel and the player is not paused.
     * When paused, pause() resumes the time shift, and the call falls through to the
     * already-playing branch. Example: start 50000 and requested 40000 gives a position below the
     * start, so seekPos resets to -1 and the already-playing branch is taken. A requested 60000
     * gives timeShiftPlay followed by a seek to 60000; any other channel is tuned through
     * playChannel.
     */
    @Override
    public void setup(String url, String drm, String drmLicense) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || tvView == null) {
            return;
        } else {
            String serviceId = ServiceStarter.normalizeId(url);
            ServiceStarter streamer = ServiceStarter.findChannel(serviceId);
            if( streamer == null ) {
                Logger.getInstance().error(TAG, "DvbChannel not found: " + serviceId);
            } else {
                long seekPos = -1;
                if( !videoReady ||
                        currentChannel == null ||
                        !currentChannel.getChannelId().equals(serviceId)) {
                    ;//do nothing
                } else {
                    if (paused) {
                        pause();
                    } else {
                        seekPos = ServiceStarter.getTimeShiftPosition(url);
                        if (seekPos > 0 && seekPos < currentChannel.getStartPosition()) {
                            Logger.getInstance().error(TAG, "DvbChannel play: " + serviceId +
                                            ", switch to live, timeShifPosition:" + seekPos + "< timeShifStartPosition:" + currentChannel.getStartPosition() +
                                            ", diff:" + (seekPos - currentChannel.getStartPosition()) +
                                    ", url:" + url);
                            seekPos = -1;
                        }
                    }
                }
                if( seekPos > 0) {
                    Logger.getInstance().info(TAG, "DvbChannel play: " + serviceId +
                                    ", timeShifPosition:" + seekPos + ", timeShifStartPosition:" + currentChannel.getStartPosition() +
                                    ", diff:" + (seekPos - currentChannel.getStartPosition()) +
                            ", url:" + url);
                    Uri tUri = ServiceStarter.getTimeShiftUri(appContext);
                    tvView.timeShiftPlay(currentChannel.getInputId(), tUri);
                    tvView.timeShiftSeekTo(seekPos);
                } else if(currentChannel != null && videoReady && currentChannel.getChannelId().equals(serviceId)){
                    Logger.getInstance().info(TAG, "DvbChannel play: already plaing: "+serviceId +", url:"+ url);
                } else {
                    Logger.getInstance().info(TAG, "DvbChannel play: " + serviceId +
                            ", url:" + url);
                    playChannel(streamer);
                }
            }
        }
    }

    @Override
    public void setInfoListener(Player2.InfoListener listener) {
        infoListener = listener;
    }

    /**
     * Resets the view only if video is ready, then releases it. After this, tvView is null, so
     * most methods do nothing.
     */
    @Override
    public void onDestroy() {
        Logger.getInstance().debug(TAG, "DvbPlayer:onDestroy");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null) {
            if (videoReady) {
                tvView.reset();
            }
            releaseTvView();
        }
    }

    /**
     * No SDK check is needed here because playChannel does its own.
     */
    @Override
    public void onStart() {
        Logger.getInstance().debug(TAG, "onStart");
        if (currentChannel != null) {
            playChannel(currentChannel);
        }
    }

    /**
     * Resets only when video is ready; currentChannel is kept, so onStart can tune the same
     * channel again.
     */
    @Override
    public void onStop() {
        Logger.getInstance().debug(TAG, "DvbPlayer:onStop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null && videoReady) {
            tvView.reset();

        }
    }

    @Override
    public String getTitle() {
        return "DvbPlayer";
    }

    /**
     * Acts as a toggle, and only on channels with a positive time base. Without one, the call does
     * nothing and paused keeps its value.
     */
    @Override
    public void pause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null && videoReady && currentChannel.getTimeBase() > 0) {

            if (!paused) {
                tvView.timeShiftPause();
            } else {
                tvView.timeShiftResume();
            }
            paused = !paused;
        }
    }

    @Override
    public void setControlListener(Player2.PlayerControlListener listener) {
        controlListener = listener;
    }

    /**
     * Computes the rectangle from the aspect ratio, the requested bounds and the display. It flags
     * pendingUpdate only while video is ready, but applies the layout in every case.
     */
    @Override
    public void setBounds(int left, int top, int width, int height, String preserve) {
        this.layout = VideoRect.layout(
                getAspectRatio(), left, top, width, height, preserve,
                DisplayInfo.from(this.activity));
        if(this.videoReady) {
            synchronized (stateLock) {
                this.pendingUpdate = true;
            }
        }
        applyLayoutParams(this.layout);
    }

    @Override
    public void setPreparedListener(Player2.PreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * The view reset is posted to the UI thread, while the clearing below runs at once on the
     * calling thread. videoReady is therefore false before the reset actually happens.
     */
    @Override
    public void stop() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tvView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvView.reset();
                }
            });
            subtitleController.clear();
            trackIndex.clear();
            // stop() before any channel was played has no position to reset.
            if (currentChannel != null)
                currentChannel.setPosition(0);
            videoReady = false;
        }
    }

    /**
     * Only reorders the children of the container; it does not touch tuning, tracks or videoReady.
     */
    @Override
    public void reset() {
        for(int i=0; i<container.getChildCount();i++) {
            View v = container.getChildAt(i);
            if(v != null)
                v.bringToFront();
        }
    }
}
