/*
 * Keeps one shared instance that, when executed, asks the merged configuration-with-overrides
 * model to refresh itself. WorkflowService looks up the static get(Context) by reflection, then
 * calls execute on its worker thread, which runs doRefreshConfiguration.
 */
package com.htc.cs.backup.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelWithAppOverrides;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow to update our view of the data management configuration documents.
 */
public class RefreshConfigurationWorkflow implements Workflow {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshConfigurationWorkflow.class);

    /**
     * Shared instance, created on the first get call and kept for the life of the process.
     */
    private static RefreshConfigurationWorkflow sInstance = null;
    /** Provides access to the application model. */
    private AppModel appModel;
    /** Provides access to merged application configuration overrides with data management configurations. */
    private DMConfigModelWithAppOverrides dmConfigOverride;

    private RefreshConfigurationWorkflow(Context context) {
        appModel = AppModel.get(context);
        dmConfigOverride = DMConfigModelWithAppOverrides.get(context);
    }

    public static RefreshConfigurationWorkflow get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Locking on the class means that if two threads call get at the same time, only one
        // instance is built; contexts passed on later calls are ignored.
        synchronized (RefreshConfigurationWorkflow.class) {
            if (sInstance == null) {
                sInstance = new RefreshConfigurationWorkflow(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Retrieve and refresh the configuration documents.
     */
    public void doRefreshConfiguration() {
        LOGGER.info("doRefreshConfiguration");
        dmConfigOverride.refreshDMConfigModel();
    }

    /* (non-Javadoc)
     * @see com.htc.cs.backup.workflow.Workflow#execute(android.content.Context, android.os.Bundle)
     */
    @Override
    public void execute(Context context, Bundle args) {
        LOGGER.debug("RefreshConfigurationWorkflow.execute");

        // Catching Throwable means any failure, errors included, is only logged and never reaches
        // the service thread that called execute.
        try {
            doRefreshConfiguration();
        } catch (Throwable e) {
            LOGGER.error("Error executing {}: {}", getClass().getSimpleName(), e);
        }
    }

}
