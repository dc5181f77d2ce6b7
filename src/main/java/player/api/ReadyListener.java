package player.api;

/**
 * Used to pass a "Player is ready" event to observing objects
 */
public interface ReadyListener {
    /**
     * PlayerManager calls this on the requesting thread after each player creation completes.
     */
    void onReady();
}
