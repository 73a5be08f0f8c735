package com.htc.backup.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.htc.backup.AutoBackupNotificationScheduler;
import com.htc.backup.BackupRestoreManager;
import com.htc.backup.BackupScheduler;
import com.htc.backup.ServiceHost;
import com.htc.backup.device.NetworkStatusListener;
import com.htc.backup.notifications.contextual.ContextualReminderActionsIntentService;
import com.htc.backup.oobe.EnableHTCBackup;
import com.htc.backup.oobe.Launcher;
import com.htc.backup.state.BackupStatus;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each manifest receiver, sent its broadcast through the manifest (Robolectric runs SDK 35, i.e. Android M and up). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private SharedPreferences prefs;
    private SharedPreferences brm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        brm = app.getSharedPreferences("brm", Context.MODE_PRIVATE);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static void assertStarted(Intent started, Class<?> cls, String action) {
        assertNotNull(action + " not started", started);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
    }

    @Test
    public void setupWizardFinishedStartsTimersAndShowsViewMoreOnce() {
        broadcast(new Intent("com.htc.intent.action.SETUP_WIZARD_FINISHED"));
        assertStarted(nextStarted(), AutoBackupNotificationScheduler.class, "com.htc.backup.autoBackupNotificationTimer");
        assertStarted(nextStarted(), ContextualReminderActionsIntentService.class, "contextual_reminder_scheduler_FIRST_TIME");
        Notification viewMore = notification(102);
        assertNotNull("view-more notification on M", viewMore);
        assertEquals(Launcher.class.getName(),
                shadowOf(viewMore.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs.getBoolean("oobeCompleted", false));

        app.getSystemService(NotificationManager.class).cancelAll();
        broadcast(new Intent("com.htc.intent.action.SETUP_WIZARD_FINISHED"));
        assertNull("view-more is posted once", notification(102));
    }

    @Test
    public void bootResetsEngineAndRestartsSchedules() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
        AppModel.get(app).setBackupUserEnabled(true);
        AppModel.get(app).setBackupScheduledUserEnabled(true);
        brm.edit().putString("currentState", "backup").commit();
        prefs.edit().putBoolean("restoreCancel", true).putBoolean("restorePaused", true).commit();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertStarted(nextStarted(), BackupScheduler.class, BackupScheduler.ACTION_SCHEDULE_BACKUP);
        Intent reboot = nextStarted();
        assertStarted(reboot, RebootIntentService.class, RebootIntentService.INTENT_ACTION_REBOOT_TIGGER);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, reboot.getStringExtra("originAction"));
        assertNotNull("view-more notification after boot on M", notification(102));

        ServiceHost.run(RebootIntentService.class, reboot);
        assertEquals("ready", brm.getString("currentState", null));
        assertFalse(prefs.getBoolean("restoreCancel", true));
        assertFalse(prefs.getBoolean("restorePaused", true));
        assertStarted(nextStarted(), AutoBackupNotificationScheduler.class, "com.htc.backup.onRebootAutoBackupNotificationTimer");
        assertStarted(nextStarted(), ContextualReminderActionsIntentService.class, "contextual_reminder_notification_UPDATE");
    }

    @Test
    public void quickBootResumesRestoreAndShowsDelayedOptIn() throws Exception {
        brm.edit().putString("currentState", "restore").commit();
        prefs.edit().putString("restoreStep", "AllApps").putBoolean("backupDelayTriggerTime", true).commit();

        broadcast(new Intent("com.htc.intent.action.QUICKBOOT_POWERON"));
        ServiceHost.runNext(app);

        assertEquals("restore", brm.getString("currentState", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, NetworkStatusListener.class)));
        assertStarted(nextStarted(), AutoBackupNotificationScheduler.class, "com.htc.backup.delayBackupOptIn");
        Notification optIn = notification(250);
        assertNotNull("delayed opt-in notification", optIn);
        Intent target = shadowOf(optIn.contentIntent).getSavedIntent();
        assertEquals(EnableHTCBackup.class.getName(), target.getComponent().getClassName());
        assertEquals("backupDelayed", target.getStringExtra("IntentSource"));
    }

    @Test
    public void engineEventsAreForwardedToTheEngine() {
        broadcast(new Intent("com.htc.backup.BACKUP_END").putExtra("TRANSPORT", "com.google.backup"));
        assertNull("other transports are ignored", nextStarted());
        broadcast(new Intent("com.htc.backup.BACKUP_END").putExtra("TRANSPORT", "com.htc.backup"));
        assertStarted(nextStarted(), BackupRestoreManager.class, "TransportBackupFinish");

        broadcast(new Intent().setClass(app, RestoreDataApplied.class)
                .setData(Uri.parse("package:com.example.app")).putExtra("success", true));
        Intent applied = nextStarted();
        assertStarted(applied, BackupRestoreManager.class, "HtcRestoreDataApplied");
        assertEquals("com.example.app", applied.getStringExtra("package"));
        assertTrue(applied.getBooleanExtra("success", false));

        broadcast(new Intent("com.htc.server.htcpowersaver.action.OFF"));
        Intent resume = nextStarted();
        assertStarted(resume, BackupRestoreManager.class, "resume");
        assertTrue(resume.getBooleanExtra("ExtremePowerSaving", false));
    }

    @Test
    public void accountRemovalClearsBackupSetup() {
        AppModel.get(app).setBackupUserEnabled(true);
        AppModel.get(app).setBackupScheduledUserEnabled(true);
        StorageFactory.setUserSelectedStorage(app, StorageFactory.StorageSolution.DROPBOX);
        BackupStatus.getInstance(app).setMostRecentSuccess(1000L);
        brm.edit().putString("currentState", "backup").commit();

        broadcast(new Intent("com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED"));
        assertFalse(AppModel.get(app).isBackupScheduledUserEnabled());
        assertEquals("ready", brm.getString("currentState", null));
        assertEquals(0L, BackupStatus.getInstance(app).getMostRecentSuccess());

        // Provisioner turns this receiver on once a cloud storage is set up.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, StorageAccountRemovalReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        AppModel.get(app).setBackupScheduledUserEnabled(true);
        StorageFactory.setUserSelectedStorage(app, StorageFactory.StorageSolution.DROPBOX);
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        assertFalse("no Dropbox account on the phone", StorageFactory.storageSelected(app));
        assertFalse(AppModel.get(app).isBackupScheduledUserEnabled());
    }
}
