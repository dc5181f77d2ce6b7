/*
 * Stand-in for a set-top box vendor's call that binds a subtitle surface to a media player; no
 * registry serves it and only that device has it. Here it does nothing.
 */
package com.hybroad.subsurfaceinvoke;

import android.media.MediaPlayer;
import android.view.Surface;

public final class SubSurfaceInvoke {
    private SubSurfaceInvoke() {
    }

    public static void setSubtitleSurfaceInvoke(Surface surface, MediaPlayer player) {
    }
}
