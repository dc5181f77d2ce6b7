/*
 * Callback interface with a single notification that playback has ended.
 */
package player.api;

public interface PlaybackEndListener {
    void onPlaybackEnd();
}
