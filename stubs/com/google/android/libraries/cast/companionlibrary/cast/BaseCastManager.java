/*
 * Stand-in for the Cast Companion Library's BaseCastManager, which no registry serves. It fronts
 * a cast device, which is not rebuilt here: it keeps what the app's calls set and tells its
 * consumers of connection and route changes. Nothing connects it to a device unless a caller
 * (a test) says so through onRouteAvailabilityChanged and onApplicationConnected.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseCastManager {
    protected final List<VideoCastConsumerImpl> consumers = new CopyOnWriteArrayList<>();
    protected boolean connected;
    private boolean routeAvailable;
    private int uiCounter;
    private boolean discovering;

    /** Play Services are always there for the stand-in. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }

    public void setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
    }

    public void setCastControllerImmersive(boolean immersive) {
    }

    public void addMediaRouterButton(MediaRouteButton button) {
    }

    public void incrementUiCounter() {
        uiCounter++;
    }

    public void decrementUiCounter() {
        uiCounter--;
    }

    public int getUiCounter() {
        return uiCounter;
    }

    public void startCastDiscovery() {
        discovering = true;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAnyRouteAvailable() {
        return routeAvailable;
    }

    /** A cast route appeared or went away. */
    public void onRouteAvailabilityChanged(boolean available) {
        routeAvailable = available;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onCastAvailabilityChanged(available);
        }
    }

    /** The receiver application was launched on the selected device. */
    public void onApplicationConnected(ApplicationMetadata metadata, String sessionId, boolean wasLaunched) {
        connected = true;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onConnected();
            consumer.onApplicationConnected(metadata, sessionId, wasLaunched);
        }
    }

    public void stopApplication() {
        connected = false;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onApplicationDisconnected(0);
            consumer.onDisconnected();
        }
    }

    protected void checkConnectivity() {
        if (!connected) {
            throw new IllegalStateException("not connected to a cast device");
        }
    }
}
