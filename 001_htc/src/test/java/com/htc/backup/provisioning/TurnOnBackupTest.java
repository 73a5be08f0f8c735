package com.htc.backup.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.htc.backup.R;
import com.htc.backup.ServiceHost;
import com.htc.backup.oobe.ScreensTest;
import com.htc.backup.oobe.EnableHTCBackup;
import com.htc.cs.backup.connect.StorageFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.backupmanager.BackupManagerStandIn;

/**
 * "Turn on backup" from the phone's Backup & reset settings: the provider's settings/enabled update
 * starts EnableHTCBackup, which provisions Dropbox storage and opts the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnOnBackupTest {

    static final Uri SETTINGS = Uri.parse("content://com.htc.backup.provider/settings/");

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        BackupManagerStandIn.install("com.htc.backup/.BackupTransportService"); // the phone's backup service
        StorageFactory.setUserSelectedStorage(app, null);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(BackupManager.class, "sService", null); // no platform service for later tests
        StorageFactory.setUserSelectedStorage(app, null);
    }

    static Map<String, String> settings(Application app) {
        Map<String, String> values = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(SETTINGS, null, null, null, null)) {
            while (c.moveToNext()) {
                values.put(c.getString(0), c.getString(1));
            }
        }
        return values;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started for a result, once its background task has started it. */
    static IntentForResult nextForResult(Activity activity) throws InterruptedException {
        IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(started == null ? 20 : 0);
        }
        return started;
    }

    /** Runs the screen the parent started for a result, as the host would, with the parent paused. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> child(ActivityController<? extends Activity> parent) throws Exception {
        Intent started = nextForResult(parent.get()).intent;
        parent.pause();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, started).setup();
        idle();
        return child;
    }

    /** Hands the finished child's result back to the parent and resumes it. */
    static void back(ActivityController<? extends Activity> parent, ActivityController<? extends Activity> child) {
        assertTrue(child.get().isFinishing());
        shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        parent.resume();
        idle();
    }

    @Test
    public void turnOnBackupWithDropbox() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAuthenticator("com.htc.cs");
        shadowOf(accounts).addAccount(new Account("user@dropbox", "com.dropbox.android.account"));
        PackageInfo dropboxApp = new PackageInfo();
        dropboxApp.packageName = "com.dropbox.android";
        shadowOf(app.getPackageManager()).installPackage(dropboxApp);

        ContentValues on = new ContentValues();
        on.put("enabled", true);
        assertEquals(0, app.getContentResolver().update(Uri.withAppendedPath(SETTINGS, "enabled"), on, null, null));
        Intent enable = shadowOf(app).getNextStartedActivity();
        assertEquals(EnableHTCBackup.class.getName(), enable.getComponent().getClassName());

        ActivityController<? extends Activity> enabler = Robolectric.buildActivity(EnableHTCBackup.class, enable).setup();
        ActivityController<? extends Activity> flow = child(enabler);
        // the HTC account app signs the user in
        IntentForResult signIn = nextForResult(flow.get());
        flow.pause();
        Account htc = new Account("user@htc", "com.htc.cs");
        shadowOf(accounts).addAccount(htc);
        accounts.setAuthToken(htc, "default", "htc-token");
        shadowOf(flow.get()).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        flow.resume();
        ActivityController<? extends Activity> picker = child(flow);
        ListView list = picker.get().findViewById(R.id.list);
        assertEquals(2, list.getCount()); // Google Drive (no account yet) and the Dropbox account
        ScreensTest.assertShows(picker.get(), R.string.oobe_title, R.string.call_to_action, R.string.cloud_dropbox);
        list.performItemClick(null, 1, 1);
        picker.get().findViewById(R.id.footer_right).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<? extends Activity> auth = child(picker);
        auth.pause().resume(); // back from the Dropbox app's sign-in
        idle();
        back(picker, auth);
        back(flow, picker);
        back(enabler, flow);

        Map<String, String> values = settings(app);
        assertEquals("true", values.get("enabled"));
        assertEquals("dropbox", values.get("storage_type"));
        assertEquals("user@dropbox", values.get("storage_account"));
    }
}
