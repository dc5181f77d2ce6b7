package app.device;

/**
 * Process-wide switches for the messaging hub and the recommendation notifications.
 */
public final class AppConfig {
    public static boolean messagingEnabled = true;
    public static boolean notificationsEnabled = true;

    private AppConfig() {
    }
}
