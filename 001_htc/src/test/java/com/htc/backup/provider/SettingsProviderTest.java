package com.htc.backup.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.htc.backup.BackupScheduler;
import com.htc.backup.ServiceHost;
import com.htc.cs.backup.service.model.AppModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's Backup & reset settings switch scheduled backup through content://com.htc.backup.provider/settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

    static final Uri SCHEDULED = Uri.parse("content://com.htc.backup.provider/settings/scheduled_enabled");

    static String value(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex("value"));
        }
    }

    @Test
    public void scheduledEnabledUpdateReschedulesBackup() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        ContentResolver resolver = app.getContentResolver();
        AppModel.get(app).setBackupUserEnabled(true); // the user opted in before
        ContentValues values = new ContentValues();

        values.put("scheduled_enabled", false);
        assertEquals(1, resolver.update(SCHEDULED, values, null, null));
        assertEquals("false", value(resolver, SCHEDULED));
        assertNull(shadowOf(app).getNextStartedService());

        values.put("scheduled_enabled", true);
        assertEquals(1, resolver.update(SCHEDULED, values, null, null));
        assertEquals("true", value(resolver, SCHEDULED));
        Intent reschedule = shadowOf(app).getNextStartedService();
        assertEquals(BackupScheduler.class.getName(), reschedule.getComponent().getClassName());
        assertEquals(BackupScheduler.ACTION_RESCHEDULE_BACKUP, reschedule.getAction());
    }
}
