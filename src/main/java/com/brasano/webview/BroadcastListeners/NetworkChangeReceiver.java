/*
 * Turns each connectivity broadcast into one connection type and passes it on twice: first to
 * every registered listener and then to the page as a NetworkState through the WebBridge. The type
 * is a ConnectivityManager TYPE_ constant, or -1 when there is no connected network.
 */
package com.brasano.webview.BroadcastListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import player.api.WebBridge;
import player.events.NetworkState;

/**
 * On each connectivity change, tells the listeners the active connection type (-1 when there is
 * none) and gives the page the matching NetworkState event.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onConnectionTypeChanged(int connectionType);
    }

    private final WebBridge dispatcher;
    /**
     * A copy-on-write set, so a listener added while onReceive iterates is safe, and adding the
     * same listener twice keeps one entry.
     */
    private final Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<>();

    public NetworkChangeReceiver(WebBridge dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void addListener(NetworkChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // -1 covers a missing ConnectivityManager, no active network, and a network that is
        // present but not connected.
        int type = info != null && info.isConnected() ? info.getType() : -1;

        for (NetworkChangeListener listener : listeners) {
            listener.onConnectionTypeChanged(type);
        }
        dispatcher.dispatchEvent(toState(type));
    }

    private static NetworkState toState(int type) {
        switch (type) {
            case -1:
                return NetworkState.NONE;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkState.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkState.ETHERNET;
            // Any other connected type, for example TYPE_BLUETOOTH or TYPE_MOBILE, is reported as
            // MOBILE.
            default:
                return NetworkState.MOBILE;
        }
    }
}
