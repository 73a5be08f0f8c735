package com.htc.backup.oobe;

import android.app.Activity;
import android.content.Context;

import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.AppException;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.ManifestMetaPayload;
import com.htc.cs.backup.util.KeyRotationController;
import com.htc.cs.backup.util.ManifestManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the backups (manifests) of the signed-in account from the backup service, and fetches
 * each listed manifest into "<deviceSN>.json", where RestoreList (settingsSize, manifestVersion)
 * and SanityCheckActivity (file paths) read it. The parameter is the temporary restore token, or
 * null; ManifestManager already holds it and uses it. The result is null when the list could not
 * be fetched.
 */
public class CheckExistingBackupTask extends ReattachableAsyncTask<String, Void, List<ManifestMetaPayload>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckExistingBackupTask.class);

    private final Context context;

    public CheckExistingBackupTask(Activity activity, ReattachableAsyncTask.Callback<List<ManifestMetaPayload>> callback) {
        super(callback);
        this.context = activity.getApplicationContext();
    }

    @Override
    protected List<ManifestMetaPayload> doInBackground(String... params) {
        LOGGER.debug("Checking for existing backups, temporary token={}", (params != null && params.length > 0 && params[0] != null));
        ManifestManager manager = ManifestManager.getManifestManager(context);
        try {
            return fetchManifests(manager);
        } catch (NeedsInitializationException e) {
            LOGGER.info("Backup service needs initialization: {}", e.getAction());
            // As for the provider's restore_data_available: reset the key state, and fetch once
            // more if only an initialization was asked for.
            new KeyRotationController(context, StorageFactory.getStorage(context, false))
                    .resetState(new NeedsInitializationException(NeedsInitializationException.Action.JUST_INIT_RESTORE));
            if (e.getAction().equals(NeedsInitializationException.Action.JUST_INIT)) {
                try {
                    return fetchManifests(manager);
                } catch (AppException again) {
                    LOGGER.warn("Unable to list backups after initialization: {}", again.getMessage());
                }
            }
        } catch (AppException e) {
            LOGGER.warn("Unable to list backups: {}", e.getMessage());
        } catch (HtcAccountUnavailableException e) {
            LOGGER.warn("No HTC account to list backups for: {}", e.getMessage());
        }
        return null;
    }

    private static List<ManifestMetaPayload> fetchManifests(ManifestManager manager) throws AppException {
        List<ManifestMetaPayload> manifests = manager.getManifestsForAcccount();
        for (ManifestMetaPayload manifest : manifests) {
            manager.getManifestByDeviceSN(manifest.getDeviceSN());
        }
        return manifests;
    }
}
