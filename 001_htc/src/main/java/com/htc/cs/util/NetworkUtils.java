/*
 * Prints the device's active network connection through a Printer, using the system
 * ConnectivityManager and, for Wi-Fi, the WifiManager. describeActiveNetwork prints a summary line
 * and, when detail is requested, dispatches on the connection type to a per-type helper.
 */
package com.htc.cs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Printer;

public class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * Describes ConnectivityManager.getActiveNetworkInfo() and extra details for Wifi connections.
	 *
	 * @param context
	 * @param p
	 */
	public static void describeActiveNetwork(Context context, Printer p)
	{
		// The two-argument form always asks for detail.
		describeActiveNetwork(context, true, p);
	}

	/**
	 * Describes ConnectivityManager.getActiveNetworkInfo() and extra details for Wifi connections.
	 *
	 * @param context
	 * @param detailed
	 * @param p
	 */
	public static void describeActiveNetwork(Context context, boolean detailed, Printer p)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		p.println("Active network...");
		// getActiveNetworkInfo returns null when no network is connected, which is reported
		// instead of dereferenced.
		if (info == null)
		{
			p.println("  No active network");
		}
		else
		{
			p.println("  " + info.toString());

			if (detailed)
			{
				// Types other than mobile and Wi-Fi add no extra lines.
				switch(info.getType())
				{
					case ConnectivityManager.TYPE_MOBILE:
						describeMobileNetwork(context, p);
						break;

					case ConnectivityManager.TYPE_WIFI:
						describeWifiNetwork(context, p);
						break;

					default:
						break;
				}
			}
		}
	}

	private static void describeMobileNetwork(Context context, Printer p)
	{
	}

	private static void describeWifiNetwork(Context context,  Printer p)
	{
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();

		if (wi != null)
		{
			p.println("  Wifi info: " + wi.toString());

			DhcpInfo di = wm.getDhcpInfo();
			// DHCP details print only when a connection info object exists and the DHCP info is
			// non-null.
			if (di!= null)
			{
				p.println("  DHCP info: " + di.toString());
			}
		}
	}
}
