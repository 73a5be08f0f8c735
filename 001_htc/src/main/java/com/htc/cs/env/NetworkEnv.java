package com.htc.cs.env;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provides information about the device's network: the active connection and the
 * operator PLMNs (MCC+MNC).
 * @hide
 */
public class NetworkEnv {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEnv.class);

	private static NetworkEnv sInstance = null;

	private Context context;

	private NetworkEnv(Context context) {
		this.context = context;
	}

	public static NetworkEnv get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (NetworkEnv.class) {
			if (sInstance == null) {
				// Keeps the application context rather than the caller's, so the singleton does
				// not hold on to a shorter-lived context.
				sInstance = new NetworkEnv(context.getApplicationContext());
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}

	/**
	 * Null when there is no active network.
	 */
	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * @return true if the active network is connected.
	 */
	public boolean isNetworkConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return true if the active network is a connected Wi-Fi network.
	 */
	public boolean isWifiNetworkActive() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * @return true if the active network is a connected mobile data network.
	 */
	public boolean isMobileNetworkActive() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * @return the PLMN (MCC+MNC) of the SIM's operator, empty or null without a SIM.
	 */
	public String getOperatorPLMN() {
		TelephonyManager tm = getTelephonyManager();
		return tm == null ? null : tm.getSimOperator();
	}

	/**
	 * @return the PLMN (MCC+MNC) of the network the device is registered on, empty or null when
	 *         not registered.
	 */
	public String getNetworkPLMN() {
		TelephonyManager tm = getTelephonyManager();
		return tm == null ? null : tm.getNetworkOperator();
	}
}
