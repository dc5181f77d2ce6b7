/*
 * Contract that every player engine built by PlayerFactory and held by PlayerManager fulfils:
 * playback control, track selection, bounds, lifecycle and listener registration. The track
 * methods take indices, and MediaPlayerBase reports those indices through getTracksJson.
 */
package player.api;

public interface Player2 {

    int getCurrentPosition();

    void setSubtitleTrack(int trackIndex);

    void resume();

    int getDuration();

    void setVideoTrack(int trackIndex);

    /**
     * In MediaPlayerBase, the JSON lists audio and subtitle tracks with the indices that
     * setAudioTrack and setSubtitleTrack accept.
     */
    String getTracksJson();

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void setDataSource(String url);

    String getUrl();

    void setAudioTrack(int trackIndex);

    void setPlaybackListener(PlaybackListener listener);

    void setup(String contentType, String liteInfoPackage, String licenseUrl);

    void onDestroy();

    void onStart();

    void onStop();

    String getTitle();

    void pause();

    void setControlListener(PlayerControlListener listener);

    void setBounds(int left, int top, int width, int height, String screenPositionId);

    void setPreparedListener(PreparedListener listener);

    void setInfoListener(InfoListener listener);

    void stop();

    void reset();

    interface InfoListener {
        void onInfo(String data);
    }

    //region Inner interface declaration
    interface PlayerControlListener {
        void onPlay();

        void onPause();
    }

    interface PlaybackListener {
        void onFinish();
    }

    interface PreparedListener {
        void onPrepared();
    }

}
