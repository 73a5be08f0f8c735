/*
 * Receives config-change and authorization-change broadcasts and takes the ChangeEvent parcelable
 * out of the intent. It hands that event to the change-event workflow through a new WorkflowTask.
 * Intents with any other action, or with no event extra, are only logged.
 */
package com.htc.cs.dm.config.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.workflow.ChangeEventWorkflow;
import com.htc.cs.util.workflow.WorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventReceiver extends BroadcastReceiver {
    private static final boolean SECURITY_DEBUG_BUILD = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LOGGER.debug("onReceive: intent={}", intent);

        if (intent != null) {
            String action = intent.getAction();

            if ("com.htc.cs.dm.intent.action.CONFIG_CHANGE".equals(action)
                    || "com.htc.cs.dm.intent.action.AUTHORIZATION_CHANGE".equals(action)) {
                // Returns null when the extra is absent, and that case only logs a warning below.
                ChangeEvent changeEvent =
                        intent.getParcelableExtra("com.htc.cs.dm.intent.extras.CHANGE_EVENT");

                if (changeEvent != null) {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("changeEvent", changeEvent);

                    // The event travels under the "changeEvent" key, along with the workflow
                    // obtained for this context, instead of being handled inside onReceive.
                    new WorkflowTask(context).execute(ChangeEventWorkflow.get(context), arguments);
                } else {
                    LOGGER.warn("No change event available in broadcast Intent");
                }
            } else {
                LOGGER.info("Ignoring unknown change event action: [{}]", action);
            }
        }
    }
}
