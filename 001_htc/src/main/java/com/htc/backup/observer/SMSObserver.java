/*
 * Reacts to every change notification on the observed SMS content, including self-caused ones, by
 * starting ContextualReminderActionsIntentService with the show action and the "sms_sent" trigger.
 */
package com.htc.backup.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.htc.backup.notifications.contextual.ContextualReminderActionsIntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMS content changes observer.
 */
public class SMSObserver extends ContentObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(SMSObserver.class);
    private Context context;

    public SMSObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // The URI is only logged; which message changed, or how, has no effect on the result.
        LOGGER.debug("SMS observer URI changed {}", uri);

        Intent intent = new Intent(context, ContextualReminderActionsIntentService.class);
        intent.setAction("contextual_reminder_notification_SHOW");
        intent.putExtra("contextual_reminder_trigger", "sms_sent");
        // Changes are not filtered or batched, so a burst of changes starts the service once per
        // notification.
        context.startService(intent);
    }
}
