/*
 * Starts ContextualReminderActionsIntentService with the first-time scheduler action when the
 * setup wizard reports it has finished; any other action, or none, is ignored.
 */
package com.htc.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.backup.notifications.contextual.ContextualReminderActionsIntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupWizardFinishReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizardFinishReceiver.class);

    /**
     * startService returns at once, so the broadcast's onReceive stays short while the service
     * does the scheduling.
     */
    @SuppressWarnings("resource")
    private void scheduleFirstContextualReminder(Context context) {
        LOGGER.debug("SetupWizardFinishReceiver starts up service to schedule the first contextual reminder");
        Intent service = new Intent(context, ContextualReminderActionsIntentService.class);
        service.setAction("contextual_reminder_scheduler_FIRST_TIME");
        context.startService(service);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.trace("on handle intent");
        // The null check comes first because getAction can return null, and calling equals on it
        // would throw.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.htc.intent.action.SETUP_WIZARD_FINISHED")) {
                scheduleFirstContextualReminder(context);
            }
        }
    }

}
