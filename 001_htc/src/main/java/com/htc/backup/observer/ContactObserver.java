/*
 * Shows a contextual reminder when a local contact looks freshly synced. On each change, onChange
 * queries raw contacts of one account type, ordered by the sync4 column, and reads the last row,
 * which holds the latest sync time. It parses that value as a UTC timestamp. If the value falls
 * within timeAllowance of the moment the change was seen, it starts
 * ContextualReminderActionsIntentService with the "contact_added" trigger.
 */
package com.htc.backup.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.htc.backup.notifications.contextual.ContextualReminderActionsIntentService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contact change events observer.
 */
public class ContactObserver extends ContentObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContactObserver.class);
    /**
     * SQL selection that keeps only raw contacts of a single account type.
     */
    private String constraint = "account_type=\"com.htc.android.pcsc\"";

    private Context context;
    private final int timeAllowance = 6 * 1000;     // allows the last modify time within 6 seconds difference

    public ContactObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        LOGGER.debug("contact changed");
        Cursor cursor = null;

        try {
            // Read before the query, so time spent querying does not shrink the six-second window.
            long currentMillis = System.currentTimeMillis();
            cursor = this.context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    null,
                    constraint,
                    null,
                    "sync4"); // sorted by last contact sync time

            if (cursor == null) {
                return;
            }

            // On an empty cursor this returns false, and the count check returns before any column
            // is read.
            cursor.moveToLast();
            if (cursor.getCount() < 1) {
                LOGGER.debug(" none local contact exists, exit");
                return;
            }

            // With no sort direction the order is ascending, so the last row has the largest sync4
            // text, which matches the latest time in this date format.
            String syncTimeStr = cursor.getString(cursor.getColumnIndex("sync4"));
            SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            if (syncTimeStr != null) {
                try {
                    // Parsing as UTC yields epoch milliseconds that compare directly with
                    // System.currentTimeMillis.
                    sdfDB.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date syncTime = sdfDB.parse(syncTimeStr);

                    LOGGER.debug("last sync time from contacts content provider {}", syncTime);

                    // Example: with currentMillis 100000, a sync time of 95000 passes, since 95000
                    // is greater than 94000, but 93000 fails.
                    if (syncTime.getTime() > (currentMillis - timeAllowance)) {
                        LOGGER.debug("local contact has been modified");
                        Intent intent = new Intent(this.context,
                                ContextualReminderActionsIntentService.class);
                        intent.setAction("contextual_reminder_notification_SHOW");
                        intent.putExtra("contextual_reminder_trigger", "contact_added");
                        this.context.startService(intent);
                    }
                } catch (ParseException e) {
                    // An unparseable value only skips the reminder; the cursor is still closed.
                    LOGGER.warn("cannot parse date, ignore", e);
                }
            }
        } finally {
            // Runs on the early returns too, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
