/*
 * Turns package-installed broadcasts into a reminder request. When the system reports a newly
 * added app, it sends an explicit broadcast to ContextualReminderServiceReceiver with the trigger
 * "app_added", which the signup dialog later turns into its app-added wording.
 */
package com.htc.backup.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppAddingReceiver extends BroadcastReceiver {

	public static final String action = "android.intent.action.PACKAGE_ADDED";
	private static final Logger LOGGER = LoggerFactory.getLogger(AppAddingReceiver.class);

	@Override
	public void onReceive(final Context context, final Intent intent) {
		LOGGER.debug("new app added");
		// The action is compared case-insensitively, so any other broadcast delivered here is
		// logged but ignored.
		if (action.equalsIgnoreCase(intent.getAction())) {
			Intent smsIntent = new Intent(context, ContextualReminderServiceReceiver.class);
			smsIntent.setAction("contextual_reminder_show_notification");
			smsIntent.putExtra("contextual_reminder_trigger", "app_added");
			context.sendBroadcast(smsIntent);
		}
	}
}
