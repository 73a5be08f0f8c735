package com.htc.backup.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.htc.backup.BackupRestoreManager;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for a usable network on behalf of the restore. While waiting, NetworkStatusListener sends
 * BackupRestoreManager "networkAvailable" once the network is back, and an alarm sends it
 * "networkTimeout" after the DM networkAvailabilityTimeout. The waiting state is kept in
 * preferences, because each engine intent builds a new instance.
 */
public class NetworkStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkStatus.class);

    private static final String PREFERENCES_NAME = "network_status";
    private static final String WAITING = "waitingOnNetwork";
    private static final String RETRIES = "networkWaitRetries";

    private final Context context;

    public NetworkStatus(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private PendingIntent getTimeoutIntent() {
        Intent intent = new Intent(BackupRestoreManager.Action.networkTimeout)
                .setClass(context, BackupRestoreManager.class);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setTimeoutAlarm() {
        long timeout = DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig()
                .getNetworkAvailabilityTimeout();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, getTimeoutIntent());
        LOGGER.debug("waiting up to {} ms for the network", timeout);
    }

    /**
     * @return true when Wi-Fi is connected, or mobile data is connected and allowed
     */
    public boolean isNetworkAvailable() {
        return Utility.isNetworkAllowed(context);
    }

    /**
     * Starts waiting for the network: enables the connectivity listener and arms the timeout.
     */
    public void waitForNetwork() {
        LOGGER.info("Waiting for the network to come back");
        getPreferences().edit().putBoolean(WAITING, true).putInt(RETRIES, 0).commit();
        NetworkStatusListener.enable(context);
        setTimeoutAlarm();
    }

    public boolean waitingOnNetwork() {
        return getPreferences().getBoolean(WAITING, false);
    }

    /**
     * Waits one more timeout period, if the DM networkAvailabilityRetries allow it.
     *
     * @return true if waiting goes on, false if the retries are used up and waiting stopped
     */
    public boolean retryWaitForNetwork() {
        int retries = getPreferences().getInt(RETRIES, 0) + 1;
        int maxRetries = DMConfigModelDataBinding.getAppDMConfigModel(context).getConfig()
                .getNetworkAvailabilityRetries();
        if (retries > maxRetries) {
            LOGGER.info("No network after {} retries", maxRetries);
            stopWaitingForNetwork();
            return false;
        }
        getPreferences().edit().putInt(RETRIES, retries).commit();
        setTimeoutAlarm();
        return true;
    }

    /**
     * Stops waiting: cancels the timeout and disables the connectivity listener.
     */
    public void stopWaitingForNetwork() {
        getPreferences().edit().putBoolean(WAITING, false).putInt(RETRIES, 0).commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getTimeoutIntent());
        NetworkStatusListener.disable(context);
    }
}
