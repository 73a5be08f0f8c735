/*
 * Hosts the reminder dialog and applies the user's answer. onCreate applies the theme, broadcasts
 * "no_playlauncher" restricted by a permission, and shows ContextualReminderSignupDialog.
 * onDialogDismiss then reschedules the contextual timer unless the answer is "never", opens
 * BackupSettings or saves the never-show preference, and finishes. properFinish and the dialog
 * field track whether an answer was given: leaving without one counts as "not now" in onStop, and
 * a null dialog on resume finishes the activity.
 */
package com.htc.backup.oobe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import com.htc.backup.CommonUtil;
import com.htc.backup.R;
import com.htc.configuration.HtcWrapConfiguration;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextualReminderSignupDialogActivity extends Activity implements DialogFragmentResponseCallback
{
	@SuppressLint("ValidFragment")
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ContextualReminderSignupDialogActivity.class);
	private ContextualReminderSignupDialog dialog;
	/**
	 * Set only by finish, so onStop can tell a normal close from the activity being hidden while
	 * the dialog is still open.
	 */
	private boolean properFinish = false;
	private DMConfigModelDataBinding DMConfigModel;

	/**
	 * Starts at 0, so the check in onCreate takes whatever theme id the platform reports.
	 */
	private int mThemeId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LOGGER.debug("creating reminder activity");
		super.onCreate(savedInstanceState);
		
		int themeId = HtcWrapConfiguration.getHtcThemeId(this.getBaseContext(), 0);
		if (mThemeId != themeId) {
			mThemeId = themeId;
		} 
		setTheme(mThemeId);

		Intent i = new Intent();
		i.setAction("no_playlauncher");
		i.putExtra("stop", true);
		// Only receivers holding the permission given as the second argument get this broadcast.
		sendBroadcast(i, "com.htc.backup");

		dialog = ContextualReminderSignupDialog.newInstance(R.string.contextual_signup_signup_title);
		setContentView(R.layout.specific_context_reminder_signup);

		dialog.show(getFragmentManager(), "HTC Backup Reminder");

		// Loaded after the dialog is shown; onDialogDismiss and onDialogCancel take the reschedule
		// interval from it.
		DMConfigModel = DMConfigModelDataBinding.getAppDMConfigModel(getApplicationContext());
	}

	@Override
	public void onBackPressed()
	{
		super.onResume();
	}

	protected void onResume()
	{
		super.onResume();

		// theme changed
		int themeId = HtcWrapConfiguration.getHtcThemeId(this.getBaseContext(), 0);
		if (mThemeId != themeId) {
			mThemeId = themeId;
			// recreate the Activity with the new theme ID
			getWindow().getDecorView().postOnAnimation(new Runnable(){
				@Override
				public void run() {
					recreate();
				}
			});
		} 

		// dialog is already gone
		if (null == dialog) {
			finish();
		}
	}

	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Leaving without an answer counts as "not now", which reschedules the reminder and
		// finishes.
		if (!properFinish)
		{
			onDialogDismiss("not_now_backupsettings");
		}
		super.onStop();
	}

	@Override
	public void finish()
	{
		super.finish();

		if (null != dialog)
		{
			dialog.dismiss();
			dialog = null;
		}
		// Set after super.finish and the dismiss, so an onStop that follows does not report a
		// second answer.
		properFinish = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code skips the toast but still finishes.
		if (requestCode == OobeConstants.PROVISIONER_REQ)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				showToast(true);
			}
			else
			{
				showToast(false);
			}
		}

		this.finish();
	}

	private void showToast(boolean succeed)
	{
		Toast toastMsg;
		if (succeed)
		{
			toastMsg = Toast.makeText(getApplicationContext(), R.string.contextual_reminder_setup_succeed,
					Toast.LENGTH_LONG);
		}
		else
		{

			toastMsg = Toast.makeText(getApplicationContext(), R.string.contextual_reminder_setup_failed,
					Toast.LENGTH_LONG);
		}

		toastMsg.setGravity(Gravity.BOTTOM, 0, 0);
		toastMsg.show();
	}

	public void onDialogDismiss(String result)
	{
		// Cleared first, so the finish call below does not dismiss a dialog that is already
		// closing.
		dialog = null;
		// reschedule the reminder unless the user chose never to be reminded again
		if (!result.equalsIgnoreCase("never_backupsettings")) {
			// The next reminder is due at now plus the configured interval; for example, 86400000
			// brings it back 24 hours later. Only "never" skips this, so only that answer stops
			// the reminders.
			CommonUtil.scheduleContextualTimer(getApplicationContext(), Calendar.getInstance().getTimeInMillis() + DMConfigModel.getConfig().getContextualInterval());
		}
		
		if (result.equalsIgnoreCase("backupsettings"))
		{
			Intent backup = new Intent(getApplicationContext(), BackupSettings.class);
			backup.setAction("contextual_reminder_backup_signup");
			backup.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
			backup.putExtra("contextual_reminder_backup_signup", true);
			startActivity(backup);

		}
		else if (result.equalsIgnoreCase("not_now_backupsettings"))
		{
			LOGGER.info("user chose later");
		}
		else if (result.equalsIgnoreCase("never_backupsettings"))
		{
			// ContextualReminderService reads this flag and then skips all registration on later
			// starts.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("contextualReminderNeverShow", true).commit();
		}

		finish();
	}

	// Not needed
	public String returnCallingActivityIntension()
	{
		return null;
	}

	@Override
	public void onDialogCancel(String action)
	{
		// Same rescheduling rule as onDialogDismiss, but without opening settings or saving the
		// never-show flag.
		if (!action.equalsIgnoreCase("never_backupsettings")) {
			CommonUtil.scheduleContextualTimer(getApplicationContext(), Calendar.getInstance().getTimeInMillis() + DMConfigModel.getConfig().getContextualInterval());
		}
		
		finish();
	}
}
