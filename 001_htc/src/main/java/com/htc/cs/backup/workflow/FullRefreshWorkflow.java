package com.htc.cs.backup.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelWithAppOverrides;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow to perform a full refresh of the data management configuration model.
 */
public class FullRefreshWorkflow implements Workflow {

    private static final Logger LOGGER = LoggerFactory.getLogger(FullRefreshWorkflow.class);

    /**
     * A single process-wide instance, created lazily under the class lock by the first
     * get(Context). Contexts passed in later calls are ignored.
     */
    private static FullRefreshWorkflow sInstance = null;
    /** Provides access to the application model. */
    private AppModel appModel;
    /** Provides access to merged application configuration overrides with data management configurations. */
    private DMConfigModelWithAppOverrides dmConfigOverride;

    private FullRefreshWorkflow(Context context) {
        appModel = AppModel.get(context);
        dmConfigOverride = DMConfigModelWithAppOverrides.get(context);
    }

    /**
     * This must stay public static with a single Context parameter, because WorkflowService finds
     * it and calls it by reflection.
     */
    public static FullRefreshWorkflow get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (FullRefreshWorkflow.class) {
            if (sInstance == null) {
                sInstance = new FullRefreshWorkflow(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Fully refresh the configuration documents.
     */
    public void doFullRefresh() {
        LOGGER.info("doFullRefresh");
        // This makes the same call as RefreshConfigurationWorkflow.doRefreshConfiguration.
        dmConfigOverride.refreshDMConfigModel();
    }

    /* (non-Javadoc)
     * @see com.htc.cs.backup.workflow.Workflow#execute(android.content.Context, android.os.Bundle)
     */
    @Override
    public void execute(Context context, Bundle args) {
        LOGGER.debug("FullRefreshWorkflow.execute");

        // Throwable is caught and only logged, so WorkflowService never sees a refresh failure.
        // The context and args parameters are not used.
        try {
            doFullRefresh();
        } catch (Throwable e) {
            LOGGER.error("Error executing {}: {}", getClass().getSimpleName(), e);
        }
    }

}
