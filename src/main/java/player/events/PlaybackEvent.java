/*
 * Playback events with the string names that getValue returns. A name need not match its constant:
 * PLAYBACK_RESTORE gives playbackResume.
 */
package player.events;

import player.api.NamedValue;

public enum PlaybackEvent implements NamedValue {
    PLAYBACK_START("playbackStart"),
    PLAYBACK_FINISH("playbackFinish"),
    BUFFER_EMPTY("bufferEmpty"),
    PLAYBACK_RESTORE("playbackResume"),
    PLAYBACK_ERROR("playbackError"),
    ;

    private String value;

    PlaybackEvent(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

}
