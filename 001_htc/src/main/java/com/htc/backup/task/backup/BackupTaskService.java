package com.htc.backup.task.backup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.htc.backup.BackupDispatcher;
import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an {@link android.app.IntentService} subclass for handling
 * asynchronous backup tasks in a service on a separate handler thread.
 * <p/>
 */
public class BackupTaskService extends IntentService {
    private static final String EXTRA_PACKAGES = "packages";
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupTaskService.class);

    public BackupTaskService() {
        super("BackupTaskService");
    }

    /**
     * Starts this service to back up the given packages. If
     * the service is already performing a task this request will be queued.
     *
     */
    public static void startAPKBackup(Context context, List<String> packages) {
        Intent intent = new Intent();
        intent.setClass(context, BackupTaskService.class);
        // The list is copied into an array, so packages must not be null.
        intent.putExtra(EXTRA_PACKAGES, packages.toArray(new String[0]));
        context.startService(intent);
    }

    /**
     * Builds the same intent as startAPKBackup; the service handles both requests alike.
     */
    public static void startAccountBackup(Context context, List<String> packages) {
        Intent intent = new Intent();
        intent.setClass(context, BackupTaskService.class);
        intent.putExtra(EXTRA_PACKAGES, packages.toArray(new String[0]));
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        LOGGER.debug("Finished backup task");
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        List<String> pkgs = null;
        // Without the extra, the dispatcher still runs with an empty list.
        if (intent.getStringArrayExtra(EXTRA_PACKAGES) != null)
            pkgs = Arrays.asList(intent.getStringArrayExtra(EXTRA_PACKAGES));
        else {
            LOGGER.warn("Requested backup with an empty package list!");
            pkgs = new ArrayList<String>();
        }

        // Package names are logged only when the debug flag is set.
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.debug("backup packages={},", pkgs);
        Storage storage = StorageFactory.getStorage(this, true);
        ManifestManager manager = ManifestManager.getManifestManager(this);
        BackupDispatcher dispatcher =
                new BackupDispatcher(this, storage, Build.SERIAL + "/", pkgs, manager);
        // Runs synchronously on the worker thread. Queued intents wait until it returns.
        dispatcher.run();
    }
}
