/*
 * Shares track handling for players built on android.media.MediaPlayer, which subclasses create
 * and assign to mediaPlayer. The track indices that getTracksJson reports are positions in
 * MediaPlayer's track info array. setAudioTrack and setSubtitleTrack pass those same indices to
 * selectTrack. Both listing and selecting tracks act only while isPlaying() is true.
 */
package app.dvb;

import android.app.Activity;
import android.media.MediaPlayer;

import app.device.SubtitleController;
import app.log.Logger;

import player.api.Player2;

/**
 * Contains partial functionality used for the {@link MediaPlayer} wrapper.
 */
public abstract class MediaPlayerBase extends PlayerBase implements Player2 {

    protected String tag = MediaPlayerBase.class.getSimpleName();
    protected int resumePosition;
    protected MediaPlayer mediaPlayer;


    protected MediaPlayerBase(Activity activity) {
        super(activity);
    }

    @Override
    public void setSubtitleTrack(int trackIndex) {
        Logger.getInstance().debug(tag, "setSubtitleTrackByIndex " + trackIndex);

        // Negative indices stop here, so nothing is selected; setAudioTrack does no such check and
        // passes any index on.
        if (trackIndex < 0) {
            return;
        }

        selectTrack(trackIndex);
    }

    @Override
    public String getTracksJson() {
        Logger.getInstance().debug(tag, "getStreamTracksJson");
        SubtitleController controller = new SubtitleController();

        // With no player, or while not playing, the result is the controller's JSON with no tracks
        // or video info added.
        if (mediaPlayer == null || !isPlaying()) {
            return controller.toJson();
        }

        MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();

        // Every track is counted, video and other types included, so each reported index matches
        // MediaPlayer's own numbering. For example, tracks video, audio, subtitle report audio as
        // 1 and subtitle as 2.
        int track_index = 0;
        for (MediaPlayer.TrackInfo info : trackInfos) {
            switch (info.getTrackType()) {
                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                    String lang = info.getLanguage();
                    controller.addAudioTrack(lang, track_index);
                    break;

                case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                    String subsLang = info.getLanguage();
                    controller.addSubtitleTrack(subsLang, track_index);
                    break;
                default:
                    break;
            }
            track_index++;
        }

        // todo: find out fps and pixel aspect ratio
        // CAUTION float operation!!!
        controller.setVideoInfo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), 25, (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight());

        return controller.toJson();
    }

    @Override
    public void setAudioTrack(int trackIndex) {
        Logger.getInstance().debug(tag, "setAudioTrackByIndex " + trackIndex);
        selectTrack(trackIndex);
    }

    @Override
    protected float getAspectRatio() {
        // Width is cast to float before dividing, so 1920x1080 gives 1.7777 rather than the
        // integer result 1. When there is no player or it is not playing, the fixed fallback
        // 1.7777F is returned.
        return mediaPlayer != null && mediaPlayer.isPlaying() ? (float)mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight() : 1.7777F;
    }

    /**
     * When there is no player or it is not playing, the request is dropped, not kept for later.
     */
    void selectTrack(int trackIndex) {
        Logger.getInstance().debug(tag, "setTrackByIndex: " + trackIndex);
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.selectTrack(trackIndex);
        }
    }
}
