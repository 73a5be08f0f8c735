/*
 * Background task that reads one row from the websettings content provider and returns a Config
 * with its description and timestamp. It returns null when the provider gives no cursor, the row
 * is missing, either column is null, the description is empty, or the query throws. The callback
 * is handed to ReattachableAsyncTask.
 */
package com.htc.backup.oobe;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuroraConfigTask extends ReattachableAsyncTask<Void, Void, AuroraConfigTask.Config> {
    public static final Uri AURORA_URI = Uri.parse("content://com.htc.getstarted/websettings");
    private static final Logger LOGGER = LoggerFactory.getLogger(AuroraConfigTask.class);
    private volatile Context context;

    public AuroraConfigTask(Context context, Callback<Config> callback) {
        super(callback);
        // Only the application context is kept, so the task holds no reference to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Config doInBackground(Void... voids) {
        Config result;
        Cursor cursor = null;
        try {
                cursor = this.context.getContentResolver().query(AURORA_URI, null, null, null, null);
                if (cursor == null)
                    return null;
                if (!cursor.moveToFirst())
                    return null;
                if (cursor.isNull(0))
                    return null;
                if (cursor.isNull(1))
                    return null;
                String description = cursor.getString(0);
                if (description == null || description.isEmpty())
                    return null;
                LOGGER.info("Found Aurora config");
                result = new Config();
                // Multiplied by 1000 to get milliseconds; for example, a stored 1700 becomes
                // 1700000.
                result.timestamp = 1000L * cursor.getLong(1);
                LOGGER.debug(result.timestamp + "::" + System.currentTimeMillis());
                result.description = description;
        } catch (Exception e) {
            LOGGER.warn("unable to query Aurora content provider", e);
            return null;
        } finally {
            // Closed on every path, including the early null returns inside the try.
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public class Config {
        public String description;
        /**
         * doInBackground does not set this, so its results carry 0.
         */
        public long configId;
        public long timestamp;
    }

}
