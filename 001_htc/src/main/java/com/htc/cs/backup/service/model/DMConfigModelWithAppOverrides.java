/*
 * Keeps one process-wide pairing of the app's DM config model with a private SharedPreferences
 * file for config overrides. The first call to get builds it and fetches the config if no data is
 * loaded yet. Later calls return that same object. Authorization checks, forced refresh and reset
 * all act on the one shared config model, so every caller sees the changes.
 */
package com.htc.cs.backup.service.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.htc.cs.util.model.Model.ResetType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Model contains both the DMCconfig data as well as the application-specific overrides.
 */
public class DMConfigModelWithAppOverrides {
    private static final Logger LOGGER = LoggerFactory.getLogger(DMConfigModelWithAppOverrides.class);

    /**
     * Appended to the package name to name the overrides preferences file, so package a.b reads
     * the file a.b_override.
     */
    protected static final String CONFIG_OVERRIDE_PREFS_NAME_SUFFIX = "_override";

    private static DMConfigModelWithAppOverrides instance = null;

    private DMConfigModelDataBinding dmConfig;

    protected SharedPreferences configOverridePrefs;

    private DMConfigModelWithAppOverrides(Context context) {

        // fetch config models
        dmConfig = DMConfigModelDataBinding.getAppDMConfigModel(context);
        if (!dmConfig.isAvailable()) {
            dmConfig.fetch(Bundle.EMPTY, null);
        }

        // get config override prefs
        configOverridePrefs = context.getSharedPreferences(context.getPackageName() + CONFIG_OVERRIDE_PREFS_NAME_SUFFIX,
                                                           Context.MODE_PRIVATE);
    }

    /**
     * Get application-specific instance
     */
    public static DMConfigModelWithAppOverrides get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // if instance is not created, create and initialize
        synchronized (DMConfigModelWithAppOverrides.class) {
            // Only the context from the first call builds the instance; contexts passed in later
            // calls are ignored.
            if (null == instance) {
                instance = new DMConfigModelWithAppOverrides(context);
                LOGGER.debug("Created new instance: {}",
                             instance);
            }
            return instance;
        }
    }

    /**
     * Indicates whether the device is authorized.
     * 
     * @return true if authorized
     */
    public boolean isAuthorized() {
        // True only when config data is loaded and its authorization code is exactly 0; any other
        // code, or no data, gives false.
        return dmConfig.isAvailable() && dmConfig.getAuthorizationCode() == 0;
    }

    public void refreshDMConfigModel() {
        LOGGER.info("doing force refresh of app model");
        Bundle extras = new Bundle();
        // The constructor fetches with an empty bundle, but this flag asks fetch to reload even
        // when data is already present.
        extras.putBoolean("force_load", true);
        dmConfig.fetch(extras, null);
    }

    public void resetDMConfigModel() {
        LOGGER.info("reset");
        dmConfig.onReset(ResetType.NORMAL, Bundle.EMPTY);
    }
}
