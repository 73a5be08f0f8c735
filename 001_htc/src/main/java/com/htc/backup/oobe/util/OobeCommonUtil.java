package com.htc.backup.oobe.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the first-run and restore screens, from the active network of the
 * ConnectivityManager.
 */
public class OobeCommonUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * @return true when some network is connected
     */
    public static boolean isDataConnectionAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * @return true when the active network is a mobile data network
     */
    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * @return true when the active network is a connected Wi-Fi network
     */
    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
