/*
 * Worker started on "contextual_reminder_time_up" that fetches the DM configuration and sends
 * START to ContextualReminderService, which then re-registers its listeners or reschedules the
 * timer.
 */
package com.htc.backup.observer;

import android.content.Intent;

import com.htc.backup.DMConfiguredIntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderTimeUp extends DMConfiguredIntentService {

	public ContextualReminderTimeUp() {
		super("ContextualReminderTimeUp");	
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ContextualReminderTimeUp.class);

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called before the action check, so it runs for every intent, including one with another
		// action.
		fetchConfig();

		String action = intent.getAction();
		LOGGER.debug("ContextualReminderServiceReceiver get action {}", action);

		if (action != null && action.equalsIgnoreCase("contextual_reminder_time_up")) {
			Intent smsIntent = new Intent(getApplicationContext(), ContextualReminderService.class);
			smsIntent.setAction("contextual_reminder_SERVICE_START");
			getApplicationContext().startService(smsIntent);
		}
	}
}
