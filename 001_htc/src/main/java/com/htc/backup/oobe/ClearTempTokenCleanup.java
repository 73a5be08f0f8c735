package com.htc.backup.oobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.htc.backup.BackupRestoreManager;
import com.htc.cs.backup.util.ManifestManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears the temporary HTC account token that a legacy restore signs in with (see
 * provisioning.TempTokenTask and ManifestManager.setTemporaryAccountForRestore) once no restore
 * needs it any more. check() runs when a restore finishes; this receiver, enabled by
 * ManifestManager while a token is held, runs it again after a reboot, so a token left behind
 * by an interrupted restore does not outlive it.
 */
public class ClearTempTokenCleanup extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClearTempTokenCleanup.class);

    /** Where ManifestManager keeps the token across process restarts. */
    private static final String RESTORE_STATE_PREFERENCES = "restore_state";
    private static final String TEMP_TOKEN = "temp_account";

    /**
     * Clears the temporary token, the local data restored with it and this receiver, unless the
     * engine is still restoring.
     */
    public static void check(Context context) {
        boolean tokenStored = context.getSharedPreferences(RESTORE_STATE_PREFERENCES, Context.MODE_PRIVATE)
                .getString(TEMP_TOKEN, null) != null;
        if (!ManifestManager.hasTemporaryAccountForRestore() && !tokenStored) {
            LOGGER.debug("No temporary token to clear");
            return;
        }

        SharedPreferences brm = context.getSharedPreferences(BackupRestoreManager.preferencesName, Context.MODE_PRIVATE);
        String state = brm.getString(BackupRestoreManager.Preference.CurrentState.key,
                BackupRestoreManager.Preference.CurrentState.ready);
        if (BackupRestoreManager.Preference.CurrentState.restore.equals(state)
                || BackupRestoreManager.Preference.CurrentState.waitingForTransportRestoreFinish.equals(state)) {
            LOGGER.debug("Restore still running, keeping the temporary token");
            return;
        }

        if (!ManifestManager.hasTemporaryAccountForRestore()) {
            // Loads the stored token, so the local data restored with it is cleared too.
            ManifestManager.getManifestManager(context);
        }
        LOGGER.info("Clearing the temporary token of the finished restore");
        ManifestManager.clearTemporaryAccountForRestore(context, false, true);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final PendingResult result = goAsync();
        // check() may build the ManifestManager, which waits for the DM config.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check(context.getApplicationContext());
                } finally {
                    result.finish();
                }
            }
        }, "ClearTempTokenCleanup").start();
    }
}
