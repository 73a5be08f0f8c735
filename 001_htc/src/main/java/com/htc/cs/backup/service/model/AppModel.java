package com.htc.cs.backup.service.model;

import android.content.Context;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelRegistry;
import com.htc.cs.util.model.attribute.UserPreferencesModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's user preferences: whether backup and scheduled backup are enabled, whether mobile data
 * may be used, and whether the Dropbox readme has been uploaded. Each value is stored in the app's
 * default preferences under the key named after its getter (e.g. "isBackupScheduledUserEnabled"),
 * and every value defaults to false.
 */
public class AppModel extends UserPreferencesModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppModel.class);

    static final String KEY_BACKUP_USER_ENABLED = "isBackupUserEnabled";

    static final String KEY_BACKUP_SCHEDULED_USER_ENABLED = "isBackupScheduledUserEnabled";

    static final String KEY_ALWAYS_ALLOW_MOBILE = "isAlwaysAllowMobile";

    static final String KEY_MOBILE_NETWORK_ALLOWED = "isMobileNetworkAllowed";

    static final String KEY_DROPBOX_README_UPLOADED = "isDropboxReadmeUploaded";

    /**
     * Constructor used by the model registry; callers use {@link #get(Context)}.
     */
    public AppModel(Context context, String modelName) {
        super(context, modelName);
    }

    /**
     * Returns the app's user preferences model, the one registered as
     * {@link ModelRegistry#APP_USER_PREFS}, creating it on first use.
     */
    public static AppModel get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (AppModel.class) {
            ModelRegistry registry = ModelRegistry.get(context);
            Model model = registry.getModel(ModelRegistry.APP_USER_PREFS);
            if (model == null) {
                // The constructor registers the new model under its name.
                model = new AppModel(context, ModelRegistry.APP_USER_PREFS);
                LOGGER.debug("Created new instance: {}", model);
            }
            return registry.getAppUserPreferencesModel(AppModel.class);
        }
    }

    public boolean isBackupUserEnabled() {
        return getBoolean(KEY_BACKUP_USER_ENABLED, false);
    }

    public void setBackupUserEnabled(boolean enabled) {
        putBoolean(KEY_BACKUP_USER_ENABLED, enabled);
    }

    public boolean isBackupScheduledUserEnabled() {
        return getBoolean(KEY_BACKUP_SCHEDULED_USER_ENABLED, false);
    }

    public void setBackupScheduledUserEnabled(boolean enabled) {
        putBoolean(KEY_BACKUP_SCHEDULED_USER_ENABLED, enabled);
    }

    /**
     * The user's standing choice to use mobile data as well as Wi-Fi.
     */
    public boolean isAlwaysAllowMobile() {
        return getBoolean(KEY_ALWAYS_ALLOW_MOBILE, false);
    }

    public void setAlwaysAllowMobile(boolean allow) {
        putBoolean(KEY_ALWAYS_ALLOW_MOBILE, allow);
    }

    /**
     * True when mobile data may be used now: always, when the user chose so, or else for the
     * current operation, until the engine switches that permission off again at its end.
     */
    public boolean isMobileNetworkAllowed() {
        return isAlwaysAllowMobile() || getBoolean(KEY_MOBILE_NETWORK_ALLOWED, false);
    }

    public void setMobileNetworkAllowed(boolean allowed) {
        putBoolean(KEY_MOBILE_NETWORK_ALLOWED, allowed);
    }

    public boolean isDropboxReadmeUploaded() {
        return getBoolean(KEY_DROPBOX_README_UPLOADED, false);
    }

    public void setDropboxReadmeUploaded(boolean uploaded) {
        putBoolean(KEY_DROPBOX_README_UPLOADED, uploaded);
    }
}
