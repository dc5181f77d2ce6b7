/*
 * Stand-in for the Cast Companion Library's VideoCastConsumerImpl, which no registry serves:
 * the callback base that webcast.CastPlayer subclasses. Every callback does nothing here.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onConnected() {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public void onDisconnected() {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onRemoteMediaPlayerMetadataUpdated() {
    }
}
