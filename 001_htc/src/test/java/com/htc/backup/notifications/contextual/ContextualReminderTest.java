package com.htc.backup.notifications.contextual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.htc.backup.ServiceHost;
import com.htc.backup.oobe.BackupSettings;
import com.htc.cs.backup.service.model.DMConfigModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The contextual reminder: from the setup wizard's broadcast to a contact added while backup is off. */
@RunWith(RobolectricTestRunner.class)
public class ContextualReminderTest {
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;

    /** The phone's contacts provider: raw contacts with their account type and last sync time. */
    public static class Contacts extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, sync4 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert("raw_contacts", null, values)));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The setup wizard finishes; the reminder's alarm fires; returns the notification after a contact is added. */
    private Notification reminderAfterContactAdded() throws Exception {
        app.sendBroadcast(new Intent("com.htc.intent.action.SETUP_WIZARD_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.runAll(app);
        ShadowAlarmManager.ScheduledAlarm first = observerAlarm();
        assertNotNull("first reminder scheduled", first);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(first);
        ServiceHost.runAll(app);
        return addContact();
    }

    /** A contact is added in the phone's own account; returns the reminder notification, if any. */
    private Notification addContact() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues contact = new ContentValues();
        contact.put("account_type", "com.htc.android.pcsc");
        contact.put("sync4", utc.format(new Date()));
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.runAll(app);
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
    }

    /** On an Android L phone (the host's version set to 22), where the code offers the reminder. */
    @Test
    public void contactAddedWhileBackupOffBringsReminderThatOpensBackupSettings() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        Notification reminder = reminderAfterContactAdded();
        assertNotNull("reminder after a contact was added", reminder);

        reminder.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BackupSettings.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra(ContextualReminderControlService.CONTEXTUAL_REMINDER_BACKUP_SIGNUP, false));
        assertNotNull(Robolectric.buildActivity(BackupSettings.class, page).setup().get());
    }

    /** On Android M and up (Robolectric's SDK 35) the backup feature is off, so no observer listens. */
    @Test
    public void noReminderOnAndroidM() throws Exception {
        assertNull(reminderAfterContactAdded());
    }

    private ShadowAlarmManager.ScheduledAlarm observerAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (ContextualReminderControlService.CONTEXTUAL_REMINDER_OBSERVER_START.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Android L: each dismissal counts; after the last one allowed the reminders end. */
    @Test
    public void remindersEndAfterMaxDismissals() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        Notification reminder = reminderAfterContactAdded();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < DMConfigModel.getInstance().getContextualNotificationMaxRetries(); i++) {
            reminder.deleteIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            ServiceHost.runAll(app);
        }
        ShadowAlarmManager.ScheduledAlarm next = observerAlarm();
        assertNotNull(next);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(next);
        ServiceHost.runAll(app);
        nm.cancelAll();
        assertNull("no more reminders", addContact());
        assertNull(observerAlarm());
    }
}
