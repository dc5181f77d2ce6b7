/*
 * Stand-in for a set-top box vendor's media player, which no registry serves: only the listener
 * interfaces that MediaPlayerTemplate's adapters implement.
 */
package com.selnelor.android.mediaplayer;

public class HiMediaPlayer {
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(HiMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(HiMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(HiMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(HiMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(HiMediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(HiMediaPlayer mp);
    }
}
