package com.htc.backup.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.backup.R;
import com.htc.backup.ServiceHost;
import com.htc.backup.oobe.ui.RestoreAccountWithPromptActivity;
import com.htc.cs.backup.connect.StorageFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.backupmanager.BackupManagerStandIn;

/** The first-run and provisioning screens open from the manifest and show their texts and buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        StorageFactory.setUserSelectedStorage(app, null);
        BackupManagerStandIn.install("com.htc.backup/.BackupTransportService");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(BackupManager.class, "sService", null); // no platform service for later tests
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                all.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    all.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return all.toString();
    }

    public static void assertShows(Activity screen, int... strings) {
        Application app = RuntimeEnvironment.getApplication();
        String shown = texts(screen.getWindow().getDecorView());
        for (int string : strings) {
            assertTrue(screen.getClass().getSimpleName() + " shows " + app.getString(string) + " in:\n" + shown,
                    shown.contains(app.getString(string)));
        }
    }

    @Test
    public void screensShowTheirTexts() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("friend", "com.facebook.auth.login"));
        Activity launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertShows(launcher, R.string.title_content_text_android_m, R.string.restore_backup, R.string.cancel);

        Launcher.showScheduleBackup(launcher);
        Activity settings = open(shadowOf(launcher).getNextStartedActivity());
        TextView social = settings.findViewById(R.id.promotion_item_num_social_accounts);
        for (int i = 0; i < 100 && "-".equals(social.getText().toString()); i++) {
            Thread.sleep(20); // the counts are gathered off the main thread
            idle();
        }
        assertEquals("1", social.getText().toString());
        for (int count : new int[] {R.id.promotion_item_num_installed_apps, R.id.promotion_item_num_contacts,
                R.id.promotion_item_num_mail_accounts, R.id.promotion_item_num_text_messages}) {
            assertTrue(((TextView) settings.findViewById(count)).getText().toString().matches("\\d+"));
        }
        assertShows(settings, R.string.provisioning_backupsettings_subtitle, R.string.oobe_panel_button_next);

        assertShows(open(new Intent(app, OobeDropboxLogin.class).putExtra("dropbox_signup", true)),
                R.string.oobe_dropbox_sign, R.string.oobe_existing_account_button, R.string.dropbox_new_account);
        assertShows(open(new Intent(app, CloudAccountPicker.class)), R.string.cloud_dropbox);
    }

    @Test
    public void launcherWarnsWhenAnyAskedPermissionIsDenied() throws Exception {
        Activity launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        // an interrupted request comes back with no results
        launcher.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        idle();
        assertNull(launcher.getFragmentManager().findFragmentByTag("no_permissions_warning"));

        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        assertNotNull(launcher.getFragmentManager().findFragmentByTag("no_permissions_warning"));

        // the process dies while the warning is shown and the Launcher comes back from its saved state
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(launcher, saved);
        Activity restored = Robolectric.buildActivity(Launcher.class).setup(saved).get();
        idle();
        assertNotNull(restored.getFragmentManager().findFragmentByTag("no_permissions_warning"));
    }

    @Test
    public void connectionTypeChoiceSetsBackupOverMobile() throws Exception {
        Activity enable = open(new Intent(app, EnableHTCBackup.class).putExtra("Reprovision", "connection"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_connection_type_title), shadowOf(dialog).getTitle().toString());
        ListView choices = dialog.findViewById(R.id.connection_type_list);
        assertEquals(app.getString(R.string.dialog_select_connection_type_WiFi_and_mobile_data), texts(choices.getChildAt(1)).trim());
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(enable.isFinishing());
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.htc.backup.provider/settings/backup_over_mobile"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("true", c.getString(1));
        }
    }

    @Test
    public void restoreAccountPromptOpensTheAppsLogin() throws Exception {
        ComponentName login = new ComponentName("com.example.mail", "com.example.mail.Login");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(login).exported = true;
        Intent prompt = new Intent(app, RestoreAccountWithPromptActivity.class)
                .putExtra("com.htc.cs.backup.loginIntent", new Intent().setComponent(login))
                .putExtra("com.htc.cs.backup.accountType", new Account("me@example.com", "com.example.mail"))
                .putParcelableArrayListExtra("com.htc.cs.backup.syncAdapters", new ArrayList<SyncAdapterType>());
        Activity screen = open(prompt);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(login, started.getComponent());
        assertEquals("me@example.com", started.getStringExtra("username"));
    }

    @Test
    public void dropboxInstallFromStoreBringsUserBack() throws Exception {
        Activity landing = open(new Intent(app, OobeDropboxLanding.class));
        assertShows(landing, R.string.oobe_dropbox_landing_title, R.string.dropbox_install_button);
        View install = findButton(landing.getWindow().getDecorView(), app.getString(R.string.dropbox_install_button));
        install.performClick();
        assertEquals(Uri.parse("market://details?id=com.dropbox.android"), shadowOf(app).getNextStartedActivity().getData());

        ComponentName receiver = new ComponentName(app, DropboxInstallReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        // the host delivers the package broadcast (Robolectric's manifest receivers take no data filters)
        new DropboxInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dropbox.android")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        Notification done = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(DropboxInstallReceiver.DROPBOX_NOTIFICATION);
        Intent back = shadowOf(done.contentIntent).getSavedIntent();
        assertTrue(back.getBooleanExtra(DropboxInstallReceiver.EXTRA_RESTART_FROM_NOTIFICATION, false));
        assertEquals(EnableHTCBackup.class.getName(), back.getComponent().getClassName());
    }

    static View findButton(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View each : found) {
            if (((TextView) each).getText().toString().equals(text)) {
                return each;
            }
        }
        return null;
    }
}
