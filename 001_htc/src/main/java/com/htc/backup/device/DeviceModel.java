package com.htc.backup.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state of the device, read from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class DeviceModel {

    private final Context context;

    public DeviceModel(Context context) {
        this.context = context;
    }

    private Intent getBatteryStatus() {
        // A null receiver only returns the current sticky intent, it registers nothing.
        return context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * @return the battery level in percent, or 0 when the battery state is unknown
     */
    public int getBatteryLevel() {
        Intent status = getBatteryStatus();
        if (status == null) {
            return 0;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 0;
        }
        return level * 100 / scale;
    }

    /**
     * @return true when the device is plugged into any power source
     */
    public boolean isDevicePlugged() {
        Intent status = getBatteryStatus();
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
