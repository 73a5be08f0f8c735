package com.htc.backup.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.htc.backup.ServiceHost;
import com.htc.backup.oobe.BackupSettings;
import com.htc.backup.oobe.ContextualReminderSignupDialogActivity;
import com.htc.backup.oobe.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The older reminder (observer.*): the signup dialog's "not now" timer, then an app install while backup is off. */
@RunWith(RobolectricTestRunner.class)
public class AppAddedReminderTest {
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        // GetConfigTask's work runs at once; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Shows the dialog for the trigger, presses the button, returns the time-up alarm that the choice left. */
    private ShadowAlarmManager.ScheduledAlarm answerDialog(Intent shown, int button) {
        Robolectric.buildActivity(ContextualReminderSignupDialogActivity.class, shown).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /**
     * The host's package-added broadcast. Robolectric registers manifest receivers by action
     * alone, so a broadcast with data reaches none of them: the receivers that the package manager
     * resolves from the manifest's filters (enabled ones only) are run here as Android runs them.
     */
    private void packageAdded(String packageName) throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, added);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int appAddingReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AppAddingReceiver.class));
    }

    /** On an Android L phone (the host's version set to 22), where the code offers the reminder. */
    @Test
    public void notNowThenAppInstalledBringsTheDialogBackAndYesOpensBackupSettings() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        Intent dialog = new Intent(app, ContextualReminderSignupDialogActivity.class).putExtra("contextual_reminder_trigger", "app_added");
        ShadowAlarmManager.ScheduledAlarm timeUp = answerDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ContextualReminderTimeUp.class.getName(), shadowOf(timeUp.operation).getSavedIntent().getComponent().getClassName());

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(timeUp);
        ServiceHost.runAll(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, appAddingReceiverState());

        packageAdded("com.example.game");
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(ContextualReminderSignupDialogActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("app_added", again.getStringExtra("contextual_reminder_trigger"));

        answerDialog(again, DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(BackupSettings.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("contextual_reminder_backup_signup", false));
    }

    /** On Android M and up (Robolectric's SDK 35) the backup feature is off: only the timer runs on, no listener. */
    @Test
    public void onAndroidMTheTimerRunsOnWithoutListening() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertFalse(launcher.isFinishing());
        Intent dialog = new Intent(app, ContextualReminderSignupDialogActivity.class).putExtra("contextual_reminder_trigger", "app_added");
        ShadowAlarmManager.ScheduledAlarm timeUp = answerDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue("the dialog dismisses the launcher", launcher.isFinishing());
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(timeUp);
        ServiceHost.runAll(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, appAddingReceiverState());
        assertNotNull("rescheduled", shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        packageAdded("com.example.game");
        assertNull("the disabled receiver hears no install", shadowOf(app).getNextStartedActivity());
    }
}
