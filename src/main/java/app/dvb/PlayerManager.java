/*
 * Keeps one process-wide Player2 and everything needed to build it, all in static state. init
 * stores weak references to the activity, the video container and the event dispatcher, then marks
 * the manager ready. setSource stores the URL and title that the next creation uses. createPlayer
 * and getPlayerOrCreate build the player through PlayerFactory on the UI thread while the caller
 * waits on a shared lock, then notify the ready listeners. clear tears down the player and these
 * references and resets ready, after which init must run again before a player can be created.
 */
package app.dvb;

import android.app.Activity;
import android.view.ViewGroup;

import app.log.Logger;

import player.api.Player2;
import player.api.ReadyListener;
import player.factory.PlayerFactory;

import web.JsEventDispatcher;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Handles reuse of player instances. Also notifies ready listeners when a player is created.
 */
public abstract class PlayerManager {

    private static final String TAG = "PlayerManager";
    /**
     * The single current player; each creation replaces it and releasePlayer sets it to null.
     */
    private static Player2 player;
    /**
     * Weak references, so this static state does not keep the activity, container or dispatcher
     * reachable; creation reads them with get().
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Type of the current player, -1 until one is created; getPlayerOrCreate reuses it. Both -1
     * and the 0 set by clear fall into the factory's default branch.
     */
    private static int playerType = -1;
    private static WeakReference<ViewGroup> containerRef;
    private static WeakReference<JsEventDispatcher> dispatcherRef;
    /**
     * Guards creation and is also the monitor that the UI task notifies.
     */
    private static final Object lock = new Object();
    /**
     * Set by init and reset by clear; while it is false and there is no player, getPlayerOrCreate
     * throws.
     */
    private static boolean ready;
    /**
     * A HashSet, so a listener equal to one already present is not added a second time.
     */
    private static Set<ReadyListener> listeners = new HashSet<>();
    /**
     * Passed to PlayerFactory at creation; only player type 1 uses the URL and title.
     */
    private static String sourceUrl = "";
    private static String sourceTitle = "";

    @SuppressWarnings("unused")
    public static void destroyPlayer() {
        releasePlayer();
    }

    @SuppressWarnings("unused")
    public static void addReadyListener(ReadyListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Unlike releaseAll alone, also installs an empty listener set and resets ready.
     * getPlayerOrCreate then throws until init runs again.
     */
    public static void clear() {
        releaseAll();
        listeners = new HashSet<>();
        ready = false;
        playerType = 0;
    }

    /**
     * Does nothing when a player of the same type already exists; otherwise it blocks until the UI
     * thread has replaced the player.
     */
    public static void createPlayer(int newPlayerType) {
        synchronized (lock) {
            createPlayerInstancePrivate(newPlayerType, false);
        }
    }

    /**
     * With allow false, an existing player of the requested type is kept. Callers must hold lock,
     * which lock.wait below requires, and init must have set activityRef first.
     */
    private static void createPlayerInstancePrivate(final int newPlayerType, final boolean allow) {
        if (!allow && playerType == newPlayerType && player != null) {
            return;
        }

        Logger.getInstance().debug(TAG, "createPlayerInstancePrivate: " + newPlayerType);

        // Zero permits, so the caller waits until the UI task releases one, making creation
        // synchronous for the caller. The wait gives up the lock, so the UI thread can take it
        // meanwhile. On the UI thread, runOnUiThread runs the task at once, so no wait is needed.
        final Semaphore creationLatch = new Semaphore(0);

        Activity activity = activityRef.get();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The old player is destroyed before the factory call, so at most one exists
                    // at a time. setPlayerType runs only if the factory returns without throwing.
                    destroyPlayer();
                    player = PlayerFactory.createPlayerForType(activityRef.get(),
                            containerRef.get(), dispatcherRef.get(), newPlayerType,
                            sourceUrl, sourceTitle);
                    setPlayerType(newPlayerType);

                } finally {
                    // The latch is released even when creation throws, so the waiting caller is
                    // not blocked forever.
                    creationLatch.release();
                    // The caller holds this lock until it waits, so the notify cannot slip in
                    // between a failed tryAcquire and the wait.
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        });

        try {
            // A loop rather than a single wait, so a wakeup that comes before the latch is
            // released just leads to another wait. Ready listeners then run on the calling thread;
            // after an interrupt they are skipped.
            while (!creationLatch.tryAcquire()) {
                lock.wait();
            }
            notifyReadyListeners();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private static void releasePlayer() {
        if (player != null) {
            player.onDestroy();
            player = null;
        }
    }

    @SuppressWarnings("unused")
    public static Player2 getPlayer() {
        return getPlayerOrCreate(true);
    }

    /**
     * An existing player is returned without locking. With no player: throws
     * IllegalArgumentException before init, returns null when create is false, and otherwise
     * builds one of the last playerType. The null check is repeated under the lock in case another
     * thread created a player meanwhile.
     */
    public static Player2 getPlayerOrCreate(boolean create) {
        if (player == null) {
            if (ready) {
                synchronized (lock) {
                    if (player != null || !create)
                        return player;

                    createPlayerInstancePrivate(playerType, false);
                }
            } else {
                throw new IllegalArgumentException("Player parameters are not set.");
            }
        }
        return player;
    }

    private static void notifyReadyListeners() {
        for (ReadyListener listener : listeners) {
            listener.onReady();
        }
    }

    /**
     * Destroys the player and drops the listeners and the weak references, but leaves ready and
     * playerType unchanged.
     */
    public static void releaseAll() {
        releasePlayer();

        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }

        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }

        if (containerRef != null) {
            containerRef.clear();
            containerRef = null;
        }

        if (dispatcherRef != null) {
            dispatcherRef.clear();
            dispatcherRef = null;
        }
    }

    private static void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean setSource(String sourceUrl, String sourceTitle) {
        if (sourceUrl != null && sourceTitle != null) {
            PlayerManager.sourceTitle = sourceTitle;
            PlayerManager.sourceUrl = sourceUrl;
        }

        return true;
    }

    private static void setCallback(JsEventDispatcher callback) {
        dispatcherRef = new WeakReference<>(callback);
    }

    private static void setContainer(ViewGroup videoContainer) {
        containerRef = new WeakReference<>(videoContainer);
    }

    /**
     * Must run before any player is created, because creation reads these references.
     */
    public static void init(Activity activity, ViewGroup videoContainer, JsEventDispatcher callback) {
        setActivity(activity);
        setContainer(videoContainer);
        setCallback(callback);

        ready = true;
    }

    private static void setPlayerType(int newPlayerType) {
        playerType = newPlayerType;
    }
}
