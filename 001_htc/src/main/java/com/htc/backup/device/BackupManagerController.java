package com.htc.backup.device;

import android.app.backup.IBackupManager;
import android.app.backup.IRestoreObserver;
import android.app.backup.IRestoreSession;
import android.app.backup.RestoreSet;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.htc.backup.Dispatcher;
import com.htc.backup.Transport;
import com.htc.cs.backup.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the framework backup manager (the hidden IBackupManager from Utility.getBackupManager) on
 * behalf of the engine: selects this app's transport, starts backup passes and restores, and
 * clears backup state.
 */
public class BackupManagerController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupManagerController.class);

    /**
     * Default shared preference holding the transport that was current before setTransportActive
     * selected ours; setTransportInactive selects it again.
     */
    private static final String PREVIOUS_TRANSPORT = "previousBackupTransport";

    /**
     * The default shared preference in which Transport records whether it is active.
     */
    private static final String TRANSPORT_ACTIVE = "TransportActive";

    private final Context context;

    /**
     * Counted down when the restore started by invokeRestore finishes; null when none was started.
     */
    private CountDownLatch restoreDone;

    public BackupManagerController(Context context) {
        this.context = context;
    }

    private IBackupManager getBackupManager() {
        return Utility.getBackupManager(context);
    }

    private static int myUserId() {
        return android.os.Process.myUserHandle().getIdentifier();
    }

    /**
     * Deletes the local per-package backup state files (the "state" directory the dispatchers
     * use), so the next pass starts from no recorded state.
     */
    public void clear() {
        File stateDir = context.getDir("state", Context.MODE_PRIVATE);
        File[] files = stateDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    LOGGER.warn("Could not delete state file {}", file.getName());
                }
            }
        }
        LOGGER.debug("Cleared local backup state");
    }

    /**
     * Asks the backup manager to clear the data of every package with a backup agent on this
     * app's transport. The framework drops its state for each package, so the next pass backs up
     * everything again.
     */
    public void forceCleanAllData() {
        IBackupManager bm = getBackupManager();
        for (String packageName : getPackagesWithBackupAgent()) {
            try {
                bm.clearBackupData(Dispatcher.transportComponentName, packageName);
            } catch (Exception e) {
                LOGGER.error("Unable to clear backup data of {}: {}", packageName, e.toString());
            }
        }
    }

    private List<String> getPackagesWithBackupAgent() {
        List<String> packages = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (info.backupAgentName != null && (info.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /**
     * Marks every package with a backup agent as changed and starts a backup pass.
     *
     * @return true if the pass was requested
     */
    public boolean invokeAllBackupAgents() {
        List<String> packages = getPackagesWithBackupAgent();
        return invokeBackupAgents(packages.toArray(new String[packages.size()]));
    }

    /**
     * Marks the given packages as changed and starts a backup pass.
     *
     * @return true if the pass was requested
     */
    public boolean invokeBackupAgents(String[] packages) {
        IBackupManager bm = getBackupManager();
        try {
            for (String packageName : packages) {
                bm.dataChanged(packageName);
            }
            bm.backupNow();
            return true;
        } catch (Exception e) {
            LOGGER.error("Unable to invoke backup agents: {}", e.toString());
            return false;
        }
    }

    /**
     * Starts a backup pass for the packages the framework already knows to have changed data.
     *
     * @return true if the pass was requested
     */
    public boolean invokeDirtyBackupAgents() {
        try {
            getBackupManager().backupNow();
            return true;
        } catch (Exception e) {
            LOGGER.error("Unable to invoke dirty backup agents: {}", e.toString());
            return false;
        }
    }

    /**
     * Opens a restore session on this app's transport and restores the given packages from its
     * restore set. waitForBackupManagerIdle waits for it to finish.
     *
     * @return true if the restore was started
     */
    public boolean invokeRestore(String[] packages) {
        final IRestoreSession session;
        try {
            session = getBackupManager().beginRestoreSessionForUser(myUserId(), null,
                    Dispatcher.transportComponentName);
        } catch (Exception e) {
            LOGGER.error("Unable to begin restore session: {}", e.toString());
            return false;
        }
        if (session == null) {
            LOGGER.error("Backup manager gave no restore session");
            return false;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        IRestoreObserver observer = new IRestoreObserver.Stub() {
            @Override
            public void restoreSetsAvailable(RestoreSet[] result) {
            }

            @Override
            public void restoreStarting(int numPackages) {
                LOGGER.debug("restore starting for {} packages", numPackages);
            }

            @Override
            public void onUpdate(int nowBeingRestored, String currentPackage) {
                LOGGER.debug("restoring {}", currentPackage);
            }

            @Override
            public void restoreFinished(int error) {
                LOGGER.debug("restore finished, error={}", error);
                try {
                    session.endRestoreSession();
                } catch (Exception e) {
                    LOGGER.warn("Unable to end restore session: {}", e.toString());
                }
                latch.countDown();
            }
        };

        try {
            int result = session.restorePackages(Transport.RESTORE_TOKEN, observer, packages, null);
            if (result != 0) {
                LOGGER.error("Restore request refused: {}", result);
                session.endRestoreSession();
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("Unable to start restore: {}", e.toString());
            return false;
        }
        restoreDone = latch;
        return true;
    }

    /**
     * Makes this app's transport the current one, remembering the one it replaces, and marks it
     * active.
     */
    public void setTransportActive() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            IBackupManager bm = getBackupManager();
            String current = bm.getCurrentTransport();
            if (current != null && !current.equals(Dispatcher.transportComponentName)) {
                prefs.edit().putString(PREVIOUS_TRANSPORT, current).commit();
                bm.selectBackupTransport(Dispatcher.transportComponentName);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to select transport: {}", e.toString());
        }
        prefs.edit().putBoolean(TRANSPORT_ACTIVE, true).commit();
    }

    /**
     * Marks this app's transport inactive and selects again the transport that setTransportActive
     * replaced, if any.
     */
    public void setTransportInactive() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(TRANSPORT_ACTIVE, false).commit();
        String previous = prefs.getString(PREVIOUS_TRANSPORT, null);
        if (previous != null) {
            try {
                getBackupManager().selectBackupTransport(previous);
                prefs.edit().remove(PREVIOUS_TRANSPORT).commit();
            } catch (Exception e) {
                LOGGER.error("Unable to select previous transport: {}", e.toString());
            }
        }
    }

    /**
     * Waits until the restore started by invokeRestore has finished.
     *
     * @param seconds the longest time to wait
     * @return true if no restore is running any more, false on timeout or interrupt
     */
    public boolean waitForBackupManagerIdle(int seconds) {
        if (restoreDone == null) {
            return true;
        }
        try {
            return restoreDone.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
