/*
 * Compile-time stand-in for the two members that a vendor framework adds to Android's
 * ConnectivityManager and CommonDef calls. Only CommonDef is compiled against it (see
 * build/compile-vendor.sh); it never reaches the class path, where Android's own class stays.
 */
package android.net;

public class ConnectivityManager {
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_ETHERNET = 9;

    public native int getActiveDefaultNetwork();

    public native NetworkInfo getWifiStateWithoutDisguise();
}
