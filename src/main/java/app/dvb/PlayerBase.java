/*
 * Holds the state that player implementations have in common: the hosting activity, the listeners
 * set through Player2, the video rectangle and the source URL. It also has helpers that size the
 * video view and run work on the UI thread.
 */
package app.dvb;

import android.app.Activity;
import android.widget.RelativeLayout;

import app.device.VideoRect;

import player.api.Player2;

/**
 * Contains methods common for most of player implementations
 */
public abstract class PlayerBase {

    protected VideoRect layout;
    protected Player2.InfoListener infoListener;
    protected Player2.PlayerControlListener controlListener;
    protected Player2.PlaybackListener playbackListener;
    protected Player2.PreparedListener preparedListener;
    protected String url;
    protected Activity activity;

    protected PlayerBase(Activity activity) {
        this.activity = activity;
    }

    /**
     * Size comes from the rectangle's width and height, and the margins come from its left, top,
     * right and bottom edges.
     */
    protected static RelativeLayout.LayoutParams toLayoutParams(VideoRect layout) {
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(layout.getWidth(), layout.getHeight());
        videoParams.setMargins(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
        return videoParams;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Fallback value; MediaPlayerBase overrides it to use the real video size while playing.
     */
    protected float getAspectRatio() {
        return 1.7777F;
    }

    /**
     * Needs a non-null activity. Runs at once when called on the UI thread and otherwise posts to
     * it.
     */
    void runOnUiThread(Runnable r) {
        activity.runOnUiThread(r);
    }
}
