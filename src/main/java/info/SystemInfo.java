package info;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

/**
 * System values of the device: its serial number and the app's stored preferences.
 */
public final class SystemInfo {
    private static String serialNumber;

    private SystemInfo() {
    }

    public static synchronized String getSerialNumber() {
        if (serialNumber == null) {
            update(false);
        }
        return serialNumber;
    }

    /**
     * Reads the serial number again. With force false a known serial is kept.
     */
    public static synchronized void update(boolean force) {
        if (serialNumber != null && !force) {
            return;
        }
        String serial = SystemProperties.get("ro.serialno", "");
        if (serial.isEmpty()) {
            serial = SystemProperties.get("ro.boot.serialno", "");
        }
        if (serial.isEmpty()) {
            serial = Build.SERIAL;
        }
        serialNumber = serial;
    }

    /**
     * A value the app stored in its default preferences, or defaultValue.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }
}
