package com.htc.backup.cleanup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backupmanager.BackupManagerStandIn;

/**
 * The start of the app com.htc.backup.cleanup in Robolectric (README): with the backup manager stand-in
 * holding com.htc.backup's transport as the current one, the removal of com.htc.backup is broadcast
 * through the manifest's receiver; the service it starts is run as the host would, and the current
 * transport is printed. Run with:
 * mvn -B -q -pl 002_cleanup -am verify -Dtest=StartCleanup -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartCleanup {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackupManagerStandIn.install("com.htc.backup/.BackupTransportService",
                "com.google.android.backup/.BackupTransportService");
        System.out.println("Current transport before: " + BackupManager.sService.getCurrentTransport());

        broadcast(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.htc.backup")));
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Started: " + started);
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
        Robolectric.buildIntentService(service, started).create().handleIntent().destroy();

        System.out.println("Current transport after: " + BackupManager.sService.getCurrentTransport());
    }

    /**
     * Sends a broadcast as the host does, to the receivers that the manifest's intent filters select.
     * Robolectric registers manifest receivers by action only and drops their data schemes, so an
     * implicit package: broadcast would reach none of them; the resolved receivers get it by name.
     */
    static void broadcast(Context context, Intent intent) {
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName,
                    receiver.activityInfo.name));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
