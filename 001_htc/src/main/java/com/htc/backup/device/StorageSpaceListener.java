package com.htc.backup.device;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether the data partition, where backup data is staged, is low on free space.
 */
public class StorageSpaceListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageSpaceListener.class);

    /** Low means less free space than this share of the partition ... */
    private static final int LOW_PERCENTAGE = 10;

    /** ... or than this many bytes, whichever is smaller. */
    private static final long LOW_MAX_BYTES = 500L * 1024L * 1024L;

    private final Context context;

    public StorageSpaceListener(Context context) {
        this.context = context;
    }

    public boolean isStorageLow() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long total = stat.getTotalBytes();
        long available = stat.getAvailableBytes();
        long threshold = Math.min(total * LOW_PERCENTAGE / 100, LOW_MAX_BYTES);
        boolean low = available < threshold;
        LOGGER.debug("{}: data partition has {} of {} bytes free, low={}", context.getPackageName(), available, total, low);
        return low;
    }
}
