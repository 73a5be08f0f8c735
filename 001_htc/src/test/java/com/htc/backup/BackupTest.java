package com.htc.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.IBackupManager;
import android.app.backup.RestoreDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.android.internal.backup.IBackupTransport;
import com.android.internal.backup.ITransportStatusCallback;
import com.android.internal.infra.AndroidFuture;
import com.htc.backup.device.NetworkStatusChangeListenerForAutoBackupRetry;
import com.htc.backup.device.PowerConnectionReceiver;
import com.htc.backup.state.BackupErrorInteraction;
import com.htc.backup.state.BackupStatus;
import com.htc.backup.task.ForegroundTaskService;
import com.htc.cs.backup.connect.LocalStorage;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.controller.BSStorageController;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.util.ManifestManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.backupmanager.BackupManagerStandIn;
import standin.backupservice.BackupServiceStandIn;

/**
 * Backup jobs from the app's start with a provisioned Dropbox storage and the backup service
 * stand-in; the test plays Android's backup manager (binds the transport, runs the passes asked
 * for, sends BACKUP_END) and delivers the started service intents as the host would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BackupDataFileShadows.Output.class, BackupDataFileShadows.Input.class })
public class BackupTest {
    private static final String TOKEN = "auth-key-1";
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;
    private BackupServiceStandIn service;
    private BackupManagerStandIn backupManager;
    private IBackupManager hostBackupManager;

    @Before
    public void provision() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshSingletons();
        hostBackupManager = BackupManager.sService;
        ServiceHost.reset(app);
        System.setProperty("dropbox.dir", new File(app.getFilesDir(), "dropbox").getPath());
        service = BackupServiceStandIn.start();
        backupManager = BackupManagerStandIn.install(Dispatcher.transportComponentName);
        configure("");
        setNetwork(true);
        setBattery(80);
        AccountManager am = AccountManager.get(app);
        Account htc = new Account("user@example.com", "com.htc.cs");
        shadowOf(am).addAccount(htc);
        am.setAuthToken(htc, "default", TOKEN);
        shadowOf(am).addAccount(new Account("user@dropbox", "com.dropbox.android.account"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.dropbox.android.account_name", "user@dropbox").commit();
        StorageFactory.setUserSelectedStorage(app, null);
        StorageFactory.setUserSelectedStorage(app, StorageFactory.StorageSolution.DROPBOX);
        assertTrue(StorageFactory.getStorage(app, false).postInitialize());
        AppModel.get(app).setBackupUserEnabled(true);
        AppModel.get(app).setBackupScheduledUserEnabled(true);
        install("android", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.notes", 0);
        install("com.example.game", 0);
    }

    /**
     * The app's DM config overrides (override.json): the stand-in's base URI, the stand-in as the
     * host the network check reaches, and the given settings.
     */
    private void configure(String settings) throws Exception {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "override.json"))) {
            w.write("{" + settings + "\"stableHostAddress\":\"" + service.rootUri() + "\",\"baseUri\":\"" + service.baseUri() + "\"}");
        }
        ReflectionHelpers.setStaticField(DMConfigModelDataBinding.class, "instance", null);
    }

    @After
    public void stop() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        service.stop();
        System.clearProperty("dropbox.dir");
        BackupManager.sService = hostBackupManager;
        StorageFactory.setUserSelectedStorage(app, null);
        freshSingletons();
    }

    /** Drops the app's singletons, which keep the Application and settings of the test that made them. */
    private static void freshSingletons() throws IllegalAccessException {
        ServiceHost.forgetSingletons(BackupStatus.class, DMConfigModelDataBinding.class, ManifestManager.class,
                InitManager.class, LocalStorage.class, BSStorageController.class, BackupTransportService.class);
        // made once, when its class loads
        ReflectionHelpers.setStaticField(DMConfigModel.class, "instance", null);
        ReflectionHelpers.setStaticField(DMConfigModel.class, "instance", ReflectionHelpers.callConstructor(DMConfigModel.class));
    }

    @Test
    public void userBackupUploadsApksManifestAndAgentData() throws Exception {
        app.startService(new Intent(BackupRestoreManager.Action.backup).setClass(app, BackupRestoreManager.class)
                .putExtra(BackupRestoreManager.EXTRA_USER_REQUESTED, true));
        runStartedServices();
        assertEquals("waitingForTransportBackupFinish", engineState());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42));
        assertEquals(1, backupManager.passes().size());
        runBackupPass(backupManager.passes().get(0));
        runStartedServices();

        assertEquals("ready", engineState());
        assertTrue(BackupStatus.getInstance(app).getMostRecentSuccess() > 0);
        assertFalse(BackupStatus.getInstance(app).didBackupFail());
        for (String pkg : new String[] { "com.example.notes", "com.example.game" }) {
            assertEquals(200, http("HEAD", "assets/apks/" + pkg + "/3/" + md5(("apk of " + pkg).getBytes())));
            Storage storage = StorageFactory.getStorage(app, true);
            List<String> entities = storage.getPackageEntities("ba$" + pkg + ".bak");
            assertEquals(2, entities.size());
            for (String key : new String[] { "k1", "k2" }) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                assertEquals(Storage.RetrieveFileStatus.Success, storage.retrieve(data, "ba$" + pkg + ".bak#" + key));
                assertEquals(pkg + ":" + key, data.toString());
            }
        }
        assertEquals(200, http("GET", "manifests/" + Build.SERIAL));
        // the foreground progress is stopped
        assertEquals(ForegroundTaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void watchdogFailsStuckRunAndSchedulesRetry() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        configure("\"backupTimeout\":1,");
        app.startService(new Intent(BackupRestoreManager.Action.backup).setClass(app, BackupRestoreManager.class));
        runStartedServices();
        assertEquals("waitingForTransportBackupFinish", engineState());
        // no pass and no BACKUP_END come from the host: the watchdog alarm goes off after the timeout
        Thread.sleep(5);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(find(alarms, BackupRestoreManager.Action.backupTimeout));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        assertEquals("ready", engineState());
        BackupStatus status = BackupStatus.getInstance(app);
        assertTrue(status.didBackupFail());
        assertEquals(0, status.getMostRecentSuccess());
        assertNotNull(find(alarms, "com.htc.backup.startBackupAction"));
        // the retry alarm's intent names no class: the host finds the scheduler by its filter
        Intent retry = shadowOf(find(alarms, "com.htc.backup.retryBackupAction").operation).getSavedIntent();
        assertEquals(BackupScheduler.class.getName(), app.getPackageManager().resolveService(retry, 0).serviceInfo.name);
        ServiceHost.run(BackupScheduler.class, retry);
        assertEquals(1, status.getRetryCount());
        assertTrue(backupStarted());
    }

    @Test
    public void scheduledBackupRefusedOnLowBatteryOrNoNetwork() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        setBattery(10);
        configure("\"backupUnsuccessfulNotificationInterval\":3600000,");
        // at boot the scheduler sets the daily backup alarm
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(backupStarted());
        ShadowAlarmManager.ScheduledAlarm daily = find(shadowOf(app.getSystemService(AlarmManager.class)), "com.htc.backup.startBackupAction");
        assertEquals(24 * 60 * 60 * 1000L, daily.interval);
        assertFalse(startScheduler("com.htc.backup.startBackupAction"));
        assertEquals(BackupStatus.Error.LOW_BATT, BackupStatus.getInstance(app).getLastError());
        assertTrue(enabled(PowerConnectionReceiver.class));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(0));
        // once the interval has passed without a successful backup, the refusal brings the reminder
        String status = ReflectionHelpers.getStaticField(BackupStatus.class, "PREFERENCES_NAME");
        app.getSharedPreferences(status, 0).edit()
                .putLong("BackupFailureNotificationTimeStamp", System.currentTimeMillis() - 3600001).commit();
        assertFalse(startScheduler("com.htc.backup.startBackupAction"));
        assertNotNull(shadowOf(nm).getNotification(0));
        // and then not again until another interval has passed
        nm.cancelAll();
        assertFalse(startScheduler("com.htc.backup.startBackupAction"));
        assertNull(shadowOf(nm).getNotification(0));

        setBattery(80);
        setNetwork(false);
        assertFalse(startScheduler("com.htc.backup.retryBackupPowerLevelChange"));
        assertFalse(enabled(PowerConnectionReceiver.class));
        assertTrue(enabled(NetworkStatusChangeListenerForAutoBackupRetry.class));

        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backupStarted());

        // from Android M on, the scheduler starts no backup at all
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertFalse(startScheduler("com.htc.backup.startBackupAction"));
    }

    @Test
    public void keyDeletedInALaterPassIsNotRestored() throws Exception {
        IBackupTransport transport = bindTransport();
        performBackup(transport, "@pm@", "android", "pm0", "com.example.notes", "pm1");
        performBackup(transport, "com.example.notes", "city", "Ljubljana", "units", "metric");
        ServiceHost.run(BackupRestoreManager.class, new Intent(BackupRestoreManager.Action.backupFinish).setClass(app, BackupRestoreManager.class));
        performBackup(transport, "com.example.notes", "units", null, "city", "Maribor");
        ServiceHost.run(BackupRestoreManager.class, new Intent(BackupRestoreManager.Action.backupFinish).setClass(app, BackupRestoreManager.class));

        // a restore in a new process of the app reads the manifest that backupFinish wrote
        ServiceHost.forgetSingletons(ManifestManager.class, BackupTransportService.class);
        transport = bindTransport();
        transport.startRestore(1, new PackageInfo[] { app.getPackageManager().getPackageInfo("com.example.notes", 0) }, new ITransportStatusCallback.Default());
        AndroidFuture<RestoreDescription> next = new AndroidFuture<RestoreDescription>();
        transport.nextRestorePackage(next);
        assertEquals("com.example.notes", next.get().getPackageName());
        File data = new File(app.getCacheDir(), "restore.data");
        transport.getRestoreData(ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE), new ITransportStatusCallback.Default());
        BackupDataInput in = new BackupDataInput(new FileInputStream(data).getFD());
        assertTrue(in.readNextHeader());
        byte[] value = new byte[in.getDataSize()];
        in.readEntityData(value, 0, value.length);
        assertEquals("city=Maribor", in.getKey() + "=" + new String(value));
        assertFalse(in.readNextHeader());
    }

    @Test
    public void errorActionOpensTheSettingsThatFixIt() throws Exception {
        ServiceHost.run(BackupRestoreManager.class, new Intent(BackupRestoreManager.Action.backupErrorSelected)
                .setClass(app, BackupRestoreManager.class).putExtra("ERROR", BackupStatus.Error.NO_WIFI.name()));
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void signInErrorActionOpensTheStoredSignInWithItsExtras() throws Exception {
        Bundle options = new Bundle();
        options.putString("token", "abc==");
        options.putString("hint", "");
        // as the engine stores the sign-in of an auth token that needs the user
        BackupStatus.getInstance(app).addBackupFailedExtra(BackupErrorInteraction.write(
                new Intent("com.htc.cs.SIGN_IN").putExtra("options", options)));
        ServiceHost.run(BackupRestoreManager.class, new Intent(BackupRestoreManager.Action.backupErrorSelected)
                .setClass(app, BackupRestoreManager.class)
                .putExtra("ERROR", BackupStatus.Error.INVALID_HTCACCOUNT_AUTHTOKEN.name()));
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals("com.htc.cs.SIGN_IN", signIn.getAction());
        assertEquals("abc==", signIn.getBundleExtra("options").getString("token"));
        assertEquals("", signIn.getBundleExtra("options").getString("hint"));
    }

    /** Runs the scheduler with the action; true when it started a backup run of the engine. */
    private boolean startScheduler(String action) throws Exception {
        ServiceHost.run(BackupScheduler.class, new Intent(action).setClass(app, BackupScheduler.class));
        return backupStarted();
    }

    /** Drops the started intents, the scheduler's listeners aside; true when one starts a backup run. */
    private boolean backupStarted() throws Exception {
        boolean backup = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && BackupScheduler.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceHost.run(BackupScheduler.class, intent);
            }
            backup |= "backup".equals(intent.getAction());
        }
        return backup;
    }

    private boolean enabled(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static ShadowAlarmManager.ScheduledAlarm find(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private void runStartedServices() throws Exception {
        ServiceHost.runAll(app);
    }

    /** The host's backup pass: @pm@ then each package, through the bound transport, then BACKUP_END. */
    private void runBackupPass(List<String> packages) throws Exception {
        IBackupTransport transport = bindTransport();
        AndroidFuture<Intent> settings = new AndroidFuture<Intent>();
        transport.configurationIntent(settings);
        assertEquals("com.htc.backup.oobe.Launcher", app.getPackageManager().resolveActivity(settings.get(), 0).activityInfo.name);
        List<String> pass = new ArrayList<String>(packages);
        pass.add(0, "@pm@");
        for (String pkg : pass) {
            List<String> keyValues = new ArrayList<String>();
            for (String key : pkg.equals("@pm@") ? packages : Arrays.asList("k1", "k2")) {
                keyValues.add(key);
                keyValues.add(pkg + ":" + key);
            }
            performBackup(transport, pkg, keyValues.toArray(new String[0]));
        }
        app.sendBroadcast(new Intent("com.htc.backup.BACKUP_END").putExtra("TRANSPORT", "com.htc.backup"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The transport as the host binds it. */
    private IBackupTransport bindTransport() {
        Intent bind = new Intent("android.backup.TRANSPORT_HOST").setClass(app, BackupTransportService.class);
        return IBackupTransport.Stub.asInterface(
                Robolectric.buildService(BackupTransportService.class, bind).create().get().onBind(bind));
    }

    /** One package's data through the transport, key then value; a null value is a deleted key. */
    private void performBackup(IBackupTransport transport, String pkg, String... keyValues) throws Exception {
        File data = new File(app.getCacheDir(), pkg + ".data");
        try (FileOutputStream out = new FileOutputStream(data)) {
            BackupDataOutput output = new BackupDataOutput(out.getFD());
            for (int i = 0; i < keyValues.length; i += 2) {
                byte[] bytes = keyValues[i + 1] == null ? null : keyValues[i + 1].getBytes();
                output.writeEntityHeader(keyValues[i], bytes == null ? -1 : bytes.length);
                if (bytes != null) {
                    output.writeEntityData(bytes, bytes.length);
                }
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        final int[] status = { -1 };
        ParcelFileDescriptor in = ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY);
        transport.performBackup(info, in, 0, new ITransportStatusCallback.Stub() {
            @Override
            public void onOperationCompleteWithStatus(int result) {
                status[0] = result;
            }

            @Override
            public void onOperationComplete() {
            }
        });
        in.close();
        assertEquals(pkg, 0, status[0]);
    }

    private void install(String name, int flags) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_ALLOW_BACKUP;
        info.applicationInfo.backupAgentName = name + ".BackupAgent";
        File apk = new File(app.getDir("apps", 0), name + ".apk");
        try (FileWriter w = new FileWriter(apk)) {
            w.write("apk of " + name);
        }
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void setNetwork(boolean connected) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private void setBattery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
    }

    private String engineState() {
        return app.getSharedPreferences("brm", 0).getString("currentState", "ready");
    }

    private int http(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUri() + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-HTC-AuthKey", TOKEN);
        c.setRequestProperty("X-HTC-Device-SN", Build.SERIAL);
        return c.getResponseCode();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
