package com.htc.backup.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.view.View;

import com.htc.backup.R;
import com.htc.backup.ServiceHost;
import com.htc.cs.backup.connect.StorageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.backupmanager.BackupManagerStandIn;

/** A user who is not the owner, a phone without the backup service and no network each get their dialog. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {

    Application app;
    BackupManagerStandIn platform;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        StorageFactory.setUserSelectedStorage(app, null);
        platform = BackupManagerStandIn.install("com.htc.backup/.BackupTransportService");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(BackupManager.class, "sService", null); // no platform service for later tests
    }

    private void assertDialog(int title, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString().trim());
    }

    @Test
    public void notOwnerOpensLauncherWithWarning() throws Exception {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setSerialNumberForUser(Process.myUserHandle(), 10);
        ScreensTest.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertDialog(R.string.not_owner_dialog_title, R.string.not_owner_dialog_message);
    }

    @Test
    public void notOwnerWarningComesBackAfterProcessDeath() throws Exception {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setSerialNumberForUser(Process.myUserHandle(), 10);
        ActivityController<Launcher> first = Robolectric.buildActivity(Launcher.class).setup();
        ScreensTest.idle();
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop();

        Robolectric.buildActivity(Launcher.class).setup(saved);
        ScreensTest.idle();
        assertDialog(R.string.not_owner_dialog_title, R.string.not_owner_dialog_message);
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void noBackupServiceOnScheduleBackupPage() throws Exception {
        platform.service().setBackupServiceActive(0, false);
        ScreensTest.open(new Intent(app, BackupSettings.class)); // as the phone's setup wizard starts it
        assertDialog(R.string.error_title, R.string.no_backup_service_message);
    }

    @Test
    public void noNetworkWhenUserStartsBackup() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EnableHTCBackup.startBackup(app);
        ServiceHost.runNext(app);
        Intent check = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckNetworkStatus.class.getName(), check.getComponent().getClassName());
        ScreensTest.open(check);
        assertDialog(R.string.oobe_no_network, R.string.oobe_error_no_suitable_network_connection);
    }
}
