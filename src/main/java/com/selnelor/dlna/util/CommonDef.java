/*
 * Static helpers for a DLNA component: toasts gated by a system property, context calls that pick
 * per-user variants on SDK 17 and newer, and choice of the network interface name to use.
 * getCurrentAdapterName combines the Wi-Fi, connectivity and ethernet services with the preference
 * stored by setDefaultAdapterName, and calls getActiveNetType to read the Ethernet interface name
 * through reflection.
 */
package com.selnelor.dlna.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommonDef {
	/**
	 * Shows the toast only when the system property ro.toastshow.enable is exactly "true"; any
	 * other value skips it silently.
	 */
	public static void toastEx(Context context, int rid, int duration) {
		if (SystemProperties.get("ro.toastshow.enable").equals("true"))
			Toast.makeText(context, rid, duration).show();
	}

	public static void toastEx(Context context, CharSequence message, int duration) {
		if (SystemProperties.get("ro.toastshow.enable").equals("true"))
			Toast.makeText(context, message, duration).show();
	}

	private static int MinimumApiVersion = 17;
	/**
	 * Read once when the class loads; every *Ex helper compares it with MinimumApiVersion, so
	 * devices below SDK 17 get the single-user calls.
	 */
	private static int currentapiVersion = android.os.Build.VERSION.SDK_INT;

	public static void bindServiceEx(Context dlnaService, Intent intent,
			ServiceConnection conn, int flags) {
		if(currentapiVersion>= MinimumApiVersion)
		{
			dlnaService.bindServiceAsUser(intent, conn, flags, UserHandle.CURRENT);
		}
		else
		{
			dlnaService.bindService(intent, conn, flags);
		}

	}

	private static final String NIC_WIFI_NAME = "wlan0";
	private static final String NIC_DEFAULT_NAME = "unknow";
	/**
	 * Decides which interface wins when both Wi-Fi and Ethernet are usable; only whether it
	 * contains "wlan" is checked, never the exact value.
	 */
	private static String defaultUse_WifiWithEthernet = "eth0";

	private static String TAG = "CommonDef";

	/**
	 * Looks up getDatabaseInterfaceName first and getInterfaceName second, and invokes whichever
	 * exists on the given manager. It returns "unknow" when the class, both methods or the call
	 * fail, and passes a null result through as null.
	 */
	private static String getActiveNetType(EthernetManager mEthernetManager) {
		String strAct = NIC_DEFAULT_NAME;
		Class<?> classType = null;
		try {
			classType = Class.forName ("android.net.ethernet.EthernetManager");
		} catch (ClassNotFoundException e) {
			e.getMessage();
			return strAct;
		}
		Method classMethod = null;
		try {
			if (classType != null)
				classMethod = classType.getMethod("getDatabaseInterfaceName");
		} catch (NoSuchMethodException e1)
		{
			e1.getMessage();
		}

		try
		{
			// fall back to the older method name
			if (classMethod == null) {
				if (classType != null)
					classMethod = classType.getMethod("getInterfaceName");
			}
		} catch (NoSuchMethodException e)
		{
			e.getMessage();
		}

		String cnt = null;
		if (classMethod != null) {
			try {
				cnt = (String) classMethod.invoke(mEthernetManager);
				strAct = cnt;
			} catch (InvocationTargetException e) {
				e.getMessage();
			} catch (IllegalAccessException e) {
				e.getMessage();
			}
		}

		return strAct;
	}

	/**
	 * Returns "" for a null context and "unknow" when the connectivity or ethernet service is
	 * missing. Example: preference "eth0", hotspot state 13, Ethernet as default network and Wi-Fi
	 * not connected gives the Ethernet name; with preference "wlan0" the same state returns
	 * "wlan0" straight after the hotspot check.
	 */
	public static String getCurrentAdapterName(Context context) {
		String strAdapterName = NIC_DEFAULT_NAME;
		if (context == null)
			return "";
		ConnectivityManager  mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		EthernetManager mEthernetManager = (EthernetManager)context.getSystemService(Context.ETHERNET_SERVICE);
		if (mEthernetManager == null || mConnectivityManager == null)
			return strAdapterName;
		WifiManager mWifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		// 13: the Wi-Fi access point is enabled
		if (mWifiMgr != null) {
			int wifiAPState = mWifiMgr.getWifiApState();
			if (wifiAPState == 13) {
				if (defaultUse_WifiWithEthernet.contains("wlan")) {
					return NIC_WIFI_NAME;
				} else {
					// Only a tentative choice: the default-network checks below replace it, and it
					// survives only when the default network is neither Wi-Fi nor Ethernet.
					strAdapterName = NIC_WIFI_NAME;
				}
			}
		}

		if (mConnectivityManager.getActiveDefaultNetwork() != ConnectivityManager.TYPE_WIFI) {
			if (mConnectivityManager.getActiveDefaultNetwork() == ConnectivityManager.TYPE_ETHERNET) {
				// With Ethernet as the default network, Wi-Fi is still chosen only if it is
				// connected and the preference contains "wlan".
				if (mConnectivityManager.getWifiStateWithoutDisguise().isConnected() && defaultUse_WifiWithEthernet.contains("wlan")) {
					strAdapterName = NIC_WIFI_NAME;
				} else
					strAdapterName = getActiveNetType(mEthernetManager);
			}
		} else {
			strAdapterName = NIC_WIFI_NAME;
		}

		Log.d(TAG, "getCurrentAdapterName start strAdapterName=" + strAdapterName);

		return strAdapterName;
	}

	public static boolean isSupportCertification() {


		return false;
	}

	public static void removeStickyBroadcastEx(Context context, Intent intent) {
		if(currentapiVersion>= MinimumApiVersion)
		{
			// The broadcast helpers target all users, whereas the activity, service and bind
			// helpers target the current user.
			context.removeStickyBroadcastAsUser(intent, UserHandle.ALL);
		}
		else
		{

			context.removeStickyBroadcast(intent);
		}

	}


	public static void sendBroadcastEx(Context context, Intent intent) {
		if(currentapiVersion>= MinimumApiVersion)
		{
			context.sendBroadcastAsUser(intent, UserHandle.ALL);
		}
		else
		{
			context.sendBroadcast(intent);
		}

	}

	public static void sendStickyBroadcastEx(Context context, Intent intent) {
		if(currentapiVersion>= MinimumApiVersion)
		{
			context.sendStickyBroadcastAsUser(intent, UserHandle.ALL);
		}
		else
		{
			context.sendStickyBroadcast(intent);
		}

	}

	public static void setDefaultAdapterName(String name) {
		// Takes effect on the next getCurrentAdapterName call; the static value is shared by every
		// caller.
		defaultUse_WifiWithEthernet = name;
	}

	public static void startActivityEx(Context context, Intent intent) {
		if(currentapiVersion>= MinimumApiVersion)
		{
			context.startActivityAsUser(intent, UserHandle.CURRENT);
		}
		else
		{
			context.startActivity(intent);
		}
	}

	public static void startServiceEx(Context context, Intent intent) {
		if(currentapiVersion>= MinimumApiVersion)
		{
			context.startServiceAsUser(intent, UserHandle.CURRENT);
		}
		else
		{
			context.startService(intent);
		}
	}
}
