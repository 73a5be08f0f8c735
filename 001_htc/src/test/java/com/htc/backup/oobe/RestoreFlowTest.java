package com.htc.backup.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupDataInput;
import android.app.backup.RestoreDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.backup.IBackupTransport;
import com.android.internal.backup.ITransportStatusCallback;
import com.android.internal.infra.AndroidFuture;
import com.htc.backup.BackupDataFileShadows;
import com.htc.backup.BackupRestoreManager;
import com.htc.backup.BackupTransportService;
import com.htc.backup.ServiceHost;
import com.htc.backup.StorageBackupDataOutput;
import com.htc.backup.device.NetworkStatusListener;
import com.htc.backup.receiver.RestoreDataApplied;
import com.htc.cs.accnt.HtcAccountAdapter;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.service.model.DMConfigModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.service.controller.BSStorageController;
import com.htc.cs.backup.service.rest.resource.BSPackageInfo;
import com.htc.cs.backup.util.ManifestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.backupmanager.BackupManagerStandIn;
import standin.backupservice.BackupServiceStandIn;

/**
 * The restore, from the restore screen the launcher opens to the data the transport gives back,
 * after a backup of two packages to the Dropbox stand-in and the backup service stand-in. The test
 * plays the host: it runs the services the app starts and, on a second thread, the backup
 * manager's restore pass through the transport that BackupTransportService serves, reading the
 * backup-data file the transport writes. For the engine's restore controls it also plays the
 * connectivity changes and the alarms the engine sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BackupDataFileShadows.Output.class, BackupDataFileShadows.Input.class })
public class RestoreFlowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static BackupServiceStandIn service;

    Application app;
    final String baseUri = DMConfigModel.getInstance().getBaseUri();
    final String skipAccountRestore = DMConfigModel.getInstance().getSkipAccountRestore();
    BackupManagerStandIn backupManager;
    /** What the host got back from the transport, "package/key" to value. */
    final Map<String, String> restored = Collections.synchronizedMap(new TreeMap<String, String>());
    volatile boolean hostRunning = true;
    Thread host;

    @BeforeClass
    public static void startService() throws Exception {
        service = BackupServiceStandIn.start();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "override.json"))) {
            w.write("{\"baseUri\": \"" + service.baseUri() + "/\"}");
        }
        DMConfigModelDataBinding.getAppDMConfigModel(app).fetch(Bundle.EMPTY, null);
        ManifestManager.getManifestManager(app).setContext(app);
        ManifestManager.getManifestManager(app).clear();
        InitManager.getInitManager(app).clearCachedPassPhrase();
        setNetwork(true);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        Account htc = new Account("owner@example.com", "com.htc.cs");
        shadowOf(AccountManager.get(app)).addAccount(htc);
        AccountManager.get(app).setAuthToken(htc, HtcAccountAdapter.get(app).getDefaultAuthTokenType(), "key-1");
        System.setProperty("dropbox.dir", tmp.newFolder().getPath());
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.dropbox.android.account"));
        OobeUtilities.cacheDropboxAccount(app);
        StorageFactory.setUserSelectedStorage(app, null);
        StorageFactory.setUserSelectedStorage(app, StorageSolution.DROPBOX);
        assertTrue(StorageFactory.getStorage(app, false).postInitialize());
        // the apps, with their backup agents, are on the phone
        for (String pkg : new String[] {"com.example.one", "com.example.two", "com.android.providers.contacts"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.backupAgentName = pkg + ".Agent";
            info.applicationInfo.flags = ApplicationInfo.FLAG_ALLOW_BACKUP;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        backupManager = BackupManagerStandIn.install("com.htc.backup/.BackupTransportService");
        final IBinder transport = Robolectric.buildService(BackupTransportService.class).create().get()
                .onBind(new Intent("android.backup.TRANSPORT_HOST"));
        host = new Thread(new Runnable() {
            @Override
            public void run() {
                int done = 0;
                try {
                    while (hostRunning) {
                        List<BackupManagerStandIn.Restore> restores;
                        synchronized (backupManager) {
                            restores = new ArrayList<BackupManagerStandIn.Restore>(backupManager.restores());
                        }
                        for (; done < restores.size(); done++) {
                            restorePass(IBackupTransport.Stub.asInterface(transport), restores.get(done));
                        }
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        host.start();
    }

    @After
    public void tearDown() throws Exception {
        hostRunning = false;
        host.join();
        System.clearProperty("dropbox.dir");
        ManifestManager.clearTemporaryAccountForRestore(app, true, false);
        StorageFactory.setUserSelectedStorage(app, null);
        DMConfigModel.getInstance().setBaseUri(baseUri);
        DMConfigModel.getInstance().setSkipAccountRestore(skipAccountRestore);
    }

    /** The host's restore pass: each package's key/value data from the transport, then the observer told. */
    void restorePass(IBackupTransport transport, BackupManagerStandIn.Restore restore) throws Exception {
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        for (String name : restore.packages) {
            try {
                packages.add(app.getPackageManager().getPackageInfo(name, 0));
            } catch (Exception notInstalled) {
                // the host restores installed packages only
            }
        }
        transport.startRestore(restore.token, packages.toArray(new PackageInfo[0]), new Status());
        while (true) {
            AndroidFuture<RestoreDescription> next = new AndroidFuture<RestoreDescription>();
            transport.nextRestorePackage(next);
            RestoreDescription description = next.get();
            if (description == null || description == RestoreDescription.NO_MORE_PACKAGES) {
                break;
            }
            File data = tmp.newFile();
            transport.getRestoreData(ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_WRITE), new Status());
            BackupDataInput in = new BackupDataInput(new FileInputStream(data).getFD());
            while (in.readNextHeader()) {
                byte[] value = new byte[in.getDataSize()];
                in.readEntityData(value, 0, value.length);
                restored.put(description.getPackageName() + "/" + in.getKey(), new String(value, "UTF-8"));
            }
        }
        transport.finishRestore(new Status());
        restore.observer.restoreFinished(0);
        // each agent tells the app it applied its data
        for (PackageInfo info : packages) {
            app.sendBroadcast(new Intent().setClass(app, RestoreDataApplied.class)
                    .setData(android.net.Uri.parse("package:" + info.packageName)).putExtra("success", true));
        }
    }

    static class Status extends ITransportStatusCallback.Stub {
        @Override
        public void onOperationCompleteWithStatus(int status) {
        }

        @Override
        public void onOperationComplete() {
        }
    }

    /**
     * What a backup of two apps and the contacts leaves, as Transport.performBackup writes it and
     * the engine's backupFinish puts the manifest: each entity in the storage, the manifest with
     * the service.
     */
    void backupTwoPackages(String... apks) throws Exception {
        Storage storage = StorageFactory.getStorage(app, true);
        for (String apk : apks) {
            // as BackupDispatcher.backupApk leaves an app's APK: with the service, listed in the manifest
            File file = tmp.newFile(apk + ".apk");
            Files.write(file.toPath(), ("apk of " + apk).getBytes("UTF-8"));
            BSPackageInfo info = new BSPackageInfo(apk, 3, file.getPath());
            assertTrue(BSStorageController.getStorageController(app).putAPK(info));
            ManifestManager.getManifestManager(app).addAPKToManifest(info);
            PackageInfo installed = new PackageInfo();
            installed.packageName = apk;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        write(storage, "@pm@", "@meta@", "m", "android", "pm0", "com.example.one", "pm1", "com.example.two", "pm2",
                "com.android.providers.contacts", "pm3");
        write(storage, "com.example.one", "k1", "v1", "k2", "v2");
        write(storage, "com.example.two", "k3", "v3");
        write(storage, "com.android.providers.contacts", "contacts", "c1");
        assertTrue(ManifestManager.getManifestManager(app).writeOutAndPutManifest());
        for (String apk : apks) {
            shadowOf(app.getPackageManager()).deletePackage(apk); // not yet on the new phone
        }
    }

    void write(Storage storage, String pkg, String... keyValues) throws Exception {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tmp.newFile(), ParcelFileDescriptor.MODE_READ_WRITE);
        StorageBackupDataOutput out = new StorageBackupDataOutput(fd.getFileDescriptor(), storage, "ba$" + pkg + ".bak");
        for (int i = 0; i < keyValues.length; i += 2) {
            byte[] data = keyValues[i + 1].getBytes("UTF-8");
            out.writeEntityHeader(keyValues[i], data.length);
            out.writeEntityData(data, data.length);
        }
    }

    /** Waits until the activity started another one (or finished), letting its tasks run. */
    static Intent nextActivity(android.app.Activity activity) throws Exception {
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Plays the host for the engine's services until none is left to run. */
    void runServices() throws Exception {
        while (shadowOf(app).peekNextStartedService() != null) {
            runNextService();
        }
    }

    void runNextService() throws Exception {
        Intent intent = shadowOf(app).peekNextStartedService();
        if (intent.getComponent() == null || intent.getComponent().getClassName().contains("BiLog")) {
            // no such service on this phone; the BI log upload is not part of the restore
            shadowOf(app).getNextStartedService();
        } else {
            ServiceHost.runNext(app);
        }
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                sb.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** From the restore screen as the launcher opens it to the progress screen of the backup listed. */
    RestoreProgress openProgressOfListedBackup() throws Exception {
        Intent start = new Intent(app, StartRestore.class).putExtra("NonOobe", true).putExtra("entry", "AppIcon");
        StartRestore startRestore = Robolectric.buildActivity(StartRestore.class, start).setup().get();
        Intent listIntent = nextActivity(startRestore);
        assertEquals(RestoreList.class.getName(), listIntent.getComponent().getClassName());
        RestoreList list = Robolectric.buildActivity(RestoreList.class, listIntent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        String listed = texts(list.getWindow().getDecorView());
        assertTrue(listed, listed.contains(android.os.Build.MODEL + " " + app.getString(R.string.current_device)));
        assertTrue(listed, listed.contains(list.getSelectedBackupItem().getSecondaryText()));

        list.doNext(null);
        Intent check = nextActivity(list);
        assertEquals(SanityCheckActivity.class.getName(), check.getComponent().getClassName());
        SanityCheckActivity sanity = Robolectric.buildActivity(SanityCheckActivity.class, check).setup().get();
        for (int i = 0; i < 200 && !sanity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("good backup", android.app.Activity.RESULT_FIRST_USER, shadowOf(sanity).getResultCode());
        shadowOf(list).receiveResult(check, shadowOf(sanity).getResultCode(), null);
        Intent progress = nextActivity(list);
        assertEquals(RestoreProgress.class.getName(), progress.getComponent().getClassName());
        return Robolectric.buildActivity(RestoreProgress.class, progress).setup().visible().get();
    }

    void setNetwork(boolean wifi) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Plays the host for the engine's services until the restore has entered the step. */
    void runServicesUntilStep(String step) throws Exception {
        while (!step.equals(step())) {
            assertNotNull("the restore stopped before " + step, shadowOf(app).peekNextStartedService());
            runNextService();
        }
    }

    /** The alarm set to start the engine with this action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    int listenerState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkStatusListener.class));
    }

    String state() {
        return app.getSharedPreferences("brm", Context.MODE_PRIVATE).getString("currentState", null);
    }

    String step() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("restoreStep", null);
    }

    /** A restore of a backup with an APK, whose network goes at the APK step: the engine waits. */
    void loseTheNetworkAtTheApkStep() throws Exception {
        backupTwoPackages("com.example.three");
        openProgressOfListedBackup();
        runServicesUntilStep("AllApps");
        setNetwork(false);
        runServices();
        assertEquals("AllApps", step());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, listenerState());
        assertNotNull(alarm(BackupRestoreManager.Action.networkTimeout));
    }

    /** A restore at its Bookmarks step, whose dispatcher hangs (its started intent never runs). */
    void restoreHangsAtBookmarks() throws Exception {
        backupTwoPackages();
        openProgressOfListedBackup();
        runServicesUntilStep("Bookmarks");
        shadowOf(app).clearStartedServices();
    }

    /** The step's last progress is longer ago than the DM restoreStepTimeout. */
    void noProgressForLong() {
        app.getSharedPreferences("restore_state", Context.MODE_PRIVATE).edit().putLong("restoreProgress", 0).commit();
    }

    SharedPreferences progressPrefs() {
        return app.getSharedPreferences("restore_progress_preference", Context.MODE_PRIVATE);
    }

    @Test
    public void restoreFromTheListBringsBackTheBackedUpData() throws Exception {
        backupTwoPackages();
        RestoreProgress progress = openProgressOfListedBackup();
        runServices();

        assertEquals(1, progressPrefs().getInt("done", 0));
        for (String step : new String[] {"Contacts/Call logs ", "Personal Dictionary", "Phone Settings", "Accounts", "Bookmarks", "Wi-Fi Networks"}) {
            assertEquals(step, 1, progressPrefs().getInt(step, 0));
        }
        assertTrue(progress.findViewById(R.id.next).isEnabled());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.oobe_dialog_restore_success_title)));
        assertEquals("{com.android.providers.contacts/contacts=c1, com.example.one/k1=v1, com.example.one/k2=v2, "
                + "com.example.two/k3=v3}", restored.toString());
        assertEquals("ready", app.getSharedPreferences("brm", Context.MODE_PRIVATE).getString("currentState", null));
    }

    @Test
    public void anEmptyDmSkipListStillRestoresTheBackedUpAccount() throws Exception {
        StorageBackupDataOutput out = new StorageBackupDataOutput(ParcelFileDescriptor.open(tmp.newFile(),
                ParcelFileDescriptor.MODE_READ_WRITE).getFileDescriptor(), StorageFactory.getStorage(app, true),
                "acc$com.facebook.auth.login.bak");
        out.writeEntityHeader("account", 1);
        out.writeEntityData("a".getBytes("UTF-8"), 1);
        backupTwoPackages();
        DMConfigModel.getInstance().setSkipAccountRestore("");
        openProgressOfListedBackup();
        runServicesUntilStep("Accounts");
        while (!String.valueOf(shadowOf(app).peekNextStartedService().getComponent()).contains("RestoreTaskService")) {
            runNextService();
        }
        assertEquals("[acc$com.facebook.auth.login.bak, ba$com.htc.android.mail]", java.util.Arrays.toString(
                shadowOf(app).peekNextStartedService().getStringArrayExtra("packages")));
    }

    @Test
    public void cancelFailsTheOpenStepsAndItsNotificationRestartsAtAllApps() throws Exception {
        backupTwoPackages();
        openProgressOfListedBackup();
        while (!shadowOf(app).peekNextStartedService().getComponent().getClassName().endsWith("RestoreTaskService")) {
            ServiceHost.runNext(app);
        }
        // the phone's Backup & reset screen cancels the restore
        app.startService(new Intent(BackupRestoreManager.Action.restoreCancel).setClass(app, BackupRestoreManager.class));
        runServices();

        assertEquals(-1, progressPrefs().getInt("Wi-Fi Networks", 0));
        assertEquals("restore", app.getSharedPreferences("brm", Context.MODE_PRIVATE).getString("currentState", null));
        Notification retry = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(127);
        Intent retryIntent = shadowOf(retry.contentIntent).getSavedIntent();
        assertEquals("AllApps", retryIntent.getStringExtra("starting_step"));

        // the user taps the notification
        app.startService(retryIntent);
        runServices();
        assertEquals("Finished", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("restoreStep", null));
        assertEquals("ready", app.getSharedPreferences("brm", Context.MODE_PRIVATE).getString("currentState", null));
    }

    @Test
    public void legacyRestoreOfAnAccountWithoutBackupShowsTheNoBackupDialog() throws Exception {
        // what the legacy sign-in (TempTokenTask) leaves: the temporary account of the old phone
        ManifestManager.getManifestManager(app).setTemporaryAccountForRestore("key-legacy");
        Intent start = new Intent(app, StartRestore.class).putExtra("LegacyRestore", true).putExtra("ProgressBarNumber", 3);
        StartRestore startRestore = Robolectric.buildActivity(StartRestore.class, start).setup().get();
        for (int i = 0; i < 200 && startRestore.getFragmentManager().findFragmentByTag("no_backup_warning") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(startRestore.getFragmentManager().findFragmentByTag("no_backup_warning"));
        android.app.AlertDialog noBackup = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(noBackup.getWindow().getDecorView()).contains(app.getString(R.string.restore_no_backup_title)));
        // OK leaves the restore and drops the temporary account
        noBackup.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startRestore.isFinishing());
        // Android ends a Back through the activity's finish(), which resets the screen's static
        // flags; Robolectric's Back marks it finishing without that call, so the test makes it
        startRestore.finish();
        assertFalse(ManifestManager.hasTemporaryAccountForRestore());
    }

    @Test
    public void theNetworkBackResumesTheApkStep() throws Exception {
        loseTheNetworkAtTheApkStep();
        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackupRestoreManager.Action.networkAvailable, shadowOf(app).peekNextStartedService().getAction());
        runNextService();
        // the APK step runs again
        while (!String.valueOf(shadowOf(app).peekNextStartedService().getComponent()).contains("RestoreTaskService")) {
            runNextService();
        }
        assertEquals("[apk$com.example.three]", java.util.Arrays.toString(
                shadowOf(app).peekNextStartedService().getStringArrayExtra("packages")));
        runServices();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, listenerState());
        assertEquals(null, alarm(BackupRestoreManager.Action.networkTimeout));
        assertEquals("Finished", step());
        assertEquals("ready", state());
    }

    @Test
    public void noNetworkAfterTheRetriedWaitCancelsTheRestore() throws Exception {
        loseTheNetworkAtTheApkStep();
        alarms().fireAlarm(alarm(BackupRestoreManager.Action.networkTimeout));
        runServices();
        // the DM config allows one more wait
        assertEquals("AllApps", step());
        assertNotNull(alarm(BackupRestoreManager.Action.networkTimeout));

        alarms().fireAlarm(alarm(BackupRestoreManager.Action.networkTimeout));
        runServices();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, listenerState());
        assertEquals("Finished", step());
        Notification retry = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(127);
        assertEquals("AllApps", shadowOf(retry.contentIntent).getSavedIntent().getStringExtra("starting_step"));
    }

    @Test
    public void anApkInTheBackupIsFetchedBackFromTheService() throws Exception {
        backupTwoPackages("com.example.three");
        BSPackageInfo info = ManifestManager.getManifestManager(app).getPackageInfoForPackageName("com.example.three");
        File apk = tmp.newFile();
        assertTrue(BSStorageController.getStorageController(app).getAPK(info, apk, null));
        assertEquals("apk of com.example.three", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void stepTimeoutMovesOnOnlyWithoutRecentProgress() throws Exception {
        restoreHangsAtBookmarks();
        // the watchdog goes off while the step's progress is recent: it is re-armed
        alarms().fireAlarm(alarm(BackupRestoreManager.Action.restoreStepTimeout));
        ServiceHost.runNext(app);
        assertEquals("Bookmarks", step());
        assertNotNull(alarm(BackupRestoreManager.Action.restoreStepTimeout));
        // no progress for longer than the DM restoreStepTimeout: the engine goes on with the next step
        noProgressForLong();
        alarms().fireAlarm(alarm(BackupRestoreManager.Action.restoreStepTimeout));
        ServiceHost.runNext(app);
        assertEquals("WiFi", step());
    }

    @Test
    public void powerSaverOffDuringTheRestoreOffersToStartItAgain() throws Exception {
        restoreHangsAtBookmarks();
        app.sendBroadcast(new Intent("com.htc.server.htcpowersaver.action.OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackupRestoreManager.Action.resume, shadowOf(app).peekNextStartedService().getAction());
        ServiceHost.runNext(app);

        assertEquals("ready", state());
        assertEquals(null, step());
        Notification again = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(StartRestore.class.getName(), shadowOf(again.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void powerSaverOffAfterAnOverdueStepTimesTheStepOut() throws Exception {
        restoreHangsAtBookmarks();
        noProgressForLong();
        app.sendBroadcast(new Intent("com.htc.server.htcpowersaver.action.OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.runNext(app);
        assertEquals(BackupRestoreManager.Action.restoreStepTimeout, shadowOf(app).peekNextStartedService().getAction());
        ServiceHost.runNext(app);
        assertEquals("WiFi", step());
    }
}
