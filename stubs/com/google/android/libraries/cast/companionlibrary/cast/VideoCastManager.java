/*
 * Stand-in for the Cast Companion Library's VideoCastManager, which no registry serves. It keeps
 * the remote player's state as a cast device would report it (loaded media, player state,
 * position, volume, mute); no device is driven.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

public class VideoCastManager extends BaseCastManager {
    private static VideoCastManager instance;

    private MediaInfo remoteMedia;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long positionMs;
    private long playingSince;
    private double volume = 1.0;
    private boolean muted;

    private VideoCastManager() {
    }

    public static synchronized VideoCastManager initialize(Context context, String applicationId,
                                                           Class<?> targetActivity, String dataNamespace) {
        if (instance == null) {
            instance = new VideoCastManager();
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VideoCastManager is not initialized");
        }
        return instance;
    }

    /**
     * This stub ignores the step. The library's manager keeps it as the amount by which each press
     * of the device's volume keys changes the volume.
     */
    public VideoCastManager setVolumeStep(double step) {
        return this;
    }

    /**
     * This stub ignores the features, while the library's manager turns the requested ones on.
     */
    public VideoCastManager enableFeatures(int features) {
        return this;
    }

    public void setNextPreviousVisibilityPolicy(int policy) {
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
        // The library sends a load request to the receiver and learns the new state from later
        // status updates. This stub instead takes the media, position and player state at once.
        checkConnectivity();
        remoteMedia = media;
        positionMs = position;
        setState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
    }

    public MediaInfo getRemoteMediaInformation() {
        checkConnectivity();
        return remoteMedia;
    }

    /** The remote player's state; idle while not connected. */
    public int getPlaybackStatus() {
        return connected ? playerState : MediaStatus.PLAYER_STATE_IDLE;
    }

    public long getCurrentMediaPosition() {
        checkConnectivity();
        return positionMs + (playerState == MediaStatus.PLAYER_STATE_PLAYING
                ? SystemClock.elapsedRealtime() - playingSince : 0);
    }

    public void play() {
        checkConnectivity();
        setState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        checkConnectivity();
        setState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void stop() {
        checkConnectivity();
        setState(MediaStatus.PLAYER_STATE_IDLE);
        positionMs = 0;
    }

    public void seek(int position) {
        checkConnectivity();
        positionMs = position;
        playingSince = SystemClock.elapsedRealtime();
    }

    public void setVolume(double volume) {
        checkConnectivity();
        this.volume = Math.max(0, Math.min(1, volume));
    }

    public double getVolume() {
        return volume;
    }

    public void setMute(boolean mute) {
        checkConnectivity();
        muted = mute;
    }

    public boolean isMute() {
        return muted;
    }

    public void clearMediaSession() {
    }

    private void setState(int state) {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            positionMs += SystemClock.elapsedRealtime() - playingSince;
        }
        playerState = state;
        playingSince = SystemClock.elapsedRealtime();
    }
}
