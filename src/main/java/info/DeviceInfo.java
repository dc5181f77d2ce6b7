package info;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Identity and network values of the device the activity runs on.
 */
public class DeviceInfo {
    private final Activity activity;

    public DeviceInfo(Activity activity) {
        this.activity = activity;
    }

    /** The device's ANDROID_ID. */
    public String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A stable token of this device and app, made from its ANDROID_ID. */
    public String getDeviceToken() {
        String id = getDeviceId();
        return id == null ? "" : UUID.nameUUIDFromBytes(id.getBytes()).toString();
    }

    /**
     * The hardware address of the first interface with one, Ethernet before Wi-Fi, as
     * "aa:bb:cc:dd:ee:ff"; "" when none has one.
     */
    public String getMacAddress() {
        NetworkInterface found = null;
        for (NetworkInterface nif : interfaces()) {
            if (hardwareAddress(nif) == null) {
                continue;
            }
            if (found == null || nif.getName().startsWith("eth")) {
                found = nif;
            }
        }
        return found == null ? "" : format(hardwareAddress(found));
    }

    /**
     * The IPv4 address of the interface with that MAC address, or the first non-loopback IPv4
     * address when none has it; "" when there is none.
     */
    public String getIpAddress(String mac) {
        String fallback = "";
        for (NetworkInterface nif : interfaces()) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) {
                    continue;
                }
                byte[] hw = hardwareAddress(nif);
                if (hw != null && format(hw).equalsIgnoreCase(mac)) {
                    return address.getHostAddress();
                }
                if (fallback.isEmpty()) {
                    fallback = address.getHostAddress();
                }
            }
        }
        return fallback;
    }

    /** The active network's type name, such as "WIFI" or "ETHERNET"; "NONE" without one. */
    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    private static List<NetworkInterface> interfaces() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static byte[] hardwareAddress(NetworkInterface nif) {
        try {
            byte[] hw = nif.isLoopback() ? null : nif.getHardwareAddress();
            return hw == null || hw.length == 0 ? null : hw;
        } catch (Exception e) {
            return null;
        }
    }

    private static String format(byte[] hw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hw) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
