/*
 * Receives "contextual_reminder_show_notification" broadcasts and decides whether to show the
 * backup signup reminder. It stores the context, settings and trigger in fields, then runs
 * onDMSuccess at once when the DM model is available, or leaves it to GetConfigTask otherwise.
 * onDMSuccess stops the contextual service if backup is unavailable, opens
 * ContextualReminderSignupDialogActivity if backup is off, and does nothing if backup is already
 * on.
 */
package com.htc.backup.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.htc.backup.oobe.ContextualReminderSignupDialogActivity;
import com.htc.backup.oobe.DMConfigurable;
import com.htc.backup.oobe.GetConfigTask;
import com.htc.backup.oobe.Launcher;
import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderServiceReceiver extends BroadcastReceiver implements DMConfigurable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ContextualReminderServiceReceiver.class);

	/**
	 * Set in onReceive and read by onDMSuccess, so these fields must be filled before either
	 * success path runs.
	 */
	private String trigger;
	private SettingsModel settings;
	private Context context;
	private GetConfigTask configTask = null;
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String action = intent.getAction();
		LOGGER.debug("ContextualReminderServiceReceiver get action {}", action);

		// Compared with equals, which is case-sensitive, unlike the case-insensitive checks in
		// ContextualReminderService.
		if (action.equals("contextual_reminder_show_notification"))
		{
			settings = new SettingsModel(context);
			this.context = context;

			trigger = intent.getStringExtra("contextual_reminder_trigger");

			try
			{
				DMConfigModelDataBinding dmConfigModel = DMConfigModelDataBinding.getAppDMConfigModel(context);
				if (dmConfigModel.isAvailable()) 
				{
					onDMSuccess();
				}
				else
				{
					configTask = new GetConfigTask(context);
					configTask.execute((DMConfigurable)this);
				}
			} 
			catch (IllegalStateException ex)
			{
				LOGGER.error("unable to get whether backup is already enabled, going to return",ex);
			}
			
		}
	}

	private void disableContextualReminderService()
	{
		// stop the contextualReminderService
		LOGGER.debug("stop listenning to contextual events");
		Intent i = new Intent(context, ContextualReminderService.class);
		// The END action makes the service unregister its observers and stop itself.
		i.setAction("contextual_reminder_SERVICE_END");
		context.startService(i);
	}

	@Override
	public void onDMSuccess()
	{
		try
		{
			if (!settings.backupFeatureAvailable())
			{
				LOGGER.info("backup feature is not available, quit");
				disableContextualReminderService();
			}
			else if (!settings.enabled())
			{
				LOGGER.debug("show notification of contextural events");

				// dismiss Play Launcher
				Intent dismissPlayLauncher  = new Intent(context, Launcher.class);
				// Sends the "stop" action to Launcher before the reminder screen opens.
				dismissPlayLauncher.setAction("stop");
				context.sendBroadcast(dismissPlayLauncher);

				// notify user that backup is not on
				Intent smsSignupIntent = new Intent(context, ContextualReminderSignupDialogActivity.class);
				smsSignupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required by non-Activity context
				// Combined with NEW_TASK, CLEAR_TASK replaces any earlier reminder task, so only
				// one reminder screen stays open.
				smsSignupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				smsSignupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The trigger selects the wording in ContextualReminderSignupDialog; for example,
				// "app_added" shows the app-added text.
				smsSignupIntent.putExtra("contextual_reminder_trigger", this.trigger);
				this.context.startActivity(new Intent(smsSignupIntent));
			}
			else
			{
				LOGGER.info("backup is enabled already, skip notification");
			}
		}
		catch (RemoteException ex)
		{
			LOGGER.error("unable to get whether backup is already enabled, going to return",ex);
		}
	}

	@Override
	public void onDMFailure(String reason)
	{
		// No retry is made, so this broadcast shows no reminder.
		LOGGER.error("DM config not initialized hence not triggering contextual reminder");
	}
}
