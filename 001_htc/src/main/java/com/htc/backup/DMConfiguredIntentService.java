/*
 * Abstract IntentService base; each subclass passes its worker-thread name through the constructor
 * and may override fetchConfig, which here returns true without doing anything.
 */
package com.htc.backup;

import android.app.IntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DMConfiguredIntentService extends IntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DMConfiguredIntentService.class);

    public DMConfiguredIntentService(final String name) {
        super(name);
    }

    /**
     * Fetch DM Configuration Settings
     *
     * @return true if successful false otherwise
     */
    protected boolean fetchConfig() {
        return true;
    }

}
