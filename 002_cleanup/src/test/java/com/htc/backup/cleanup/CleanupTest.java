package com.htc.backup.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import standin.backupmanager.BackupManagerStandIn;

/** The cleanup app's jobs, from broadcasts through its manifest's receiver (README's start). */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {

    private static final String HTC = "com.htc.backup/.BackupTransportService";
    private static final String GOOGLE = "com.google.android.backup/.BackupTransportService";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void removalSelectsGoogleTransportAndRemovesCleaner() throws Exception {
        BackupManagerStandIn backup = BackupManagerStandIn.install(HTC, GOOGLE);
        Intent started = broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(Cleaner.actionRemoved, started.getAction());
        runCleaner(started);
        assertEquals(GOOGLE, backup.service().getCurrentTransport());
        assertTrue(backup.service().isBackupEnabled());
        assertEquals(new HashSet<>(Arrays.asList("com.htc.backup.cleanup")), deletedPackages());
    }

    @Test
    public void replaceOrOtherPackageLeavesTransport() throws Exception {
        BackupManagerStandIn.install(HTC, GOOGLE);
        Intent replace = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.htc.backup"));
        StartCleanup.broadcast(app, replace.putExtra(Intent.EXTRA_REPLACING, true));
        StartCleanup.broadcast(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void restartAndChangeConfigureBackupAppAndChangeReenablesIt() {
        PackageManager pm = app.getPackageManager();
        install("com.htc.backup", 0);
        pm.setApplicationEnabledSetting("com.htc.backup", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        assertConfigure(broadcast(Intent.ACTION_PACKAGE_RESTARTED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.htc.backup"));
        assertConfigure(broadcast(Intent.ACTION_PACKAGE_CHANGED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting("com.htc.backup"));
    }

    @Test
    public void withoutGoogleTransportBackupIsTurnedOff() throws Exception {
        BackupManagerStandIn backup = BackupManagerStandIn.install(HTC);
        Intent started = broadcast(Intent.ACTION_PACKAGE_REMOVED);
        final Cleaner cleaner = Robolectric.buildIntentService(Cleaner.class, started).create().get();
        // Cleaner sleeps 10 s between its ten tries; each interrupt cuts one sleep short.
        Thread worker = new Thread(() -> cleaner.onHandleIntent(started));
        worker.start();
        while (worker.isAlive()) {
            worker.interrupt();
            worker.join(1);
        }
        assertEquals(HTC, backup.service().getCurrentTransport());
        assertFalse(backup.service().isBackupEnabled());
        assertEquals(new HashSet<>(Arrays.asList("com.htc.backup.cleanup")), deletedPackages());
    }

    @Test
    public void onSense36HelperPackagesAreRemovedButNotSystemOnes() throws Exception {
        ShadowSystemProperties.override("ro.build.sense.version", "3.6");
        install("com.htc.cs", ApplicationInfo.FLAG_SYSTEM);
        install("com.htc.csengine", 0);
        BackupManagerStandIn.install(HTC, GOOGLE);
        runCleaner(broadcast(Intent.ACTION_PACKAGE_REMOVED));
        assertEquals(new HashSet<>(Arrays.asList("com.htc.cs.dm", "com.htc.backupservice", "com.android.backupconfirm",
                "com.htc.csengine", "com.htc.backup.cleanup")), deletedPackages());
    }

    /** Broadcasts the action for package:com.htc.backup and returns the service intent it started. */
    private Intent broadcast(String action) {
        StartCleanup.broadcast(app, new Intent(action, Uri.parse("package:com.htc.backup")));
        return shadowOf(app).getNextStartedService();
    }

    /** Plays the host: runs the service that the started intent names. */
    private void runCleaner(Intent started) {
        assertEquals(Cleaner.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(Cleaner.class, started).create().handleIntent().destroy();
    }

    private static void assertConfigure(Intent started) {
        assertEquals("configure", started.getAction());
        assertEquals("com.htc.backup", started.getComponent().getPackageName());
        assertEquals("com.htc.backup.BackupRestoreManager", started.getComponent().getClassName());
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The packages whose deletion was asked of the package manager (it keeps them until the host runs it). */
    private static HashSet<String> deletedPackages() {
        Map<String, ?> pending = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "pendingDeleteCallbacks");
        return new HashSet<>(pending.keySet());
    }
}
