/*
 * Non-cancelable dialog fragment that tells the user what changed while backup was off and offers
 * to set it up. Its text is built from the host Activity's "contextual_reminder_trigger" extra.
 * Its buttons report one of three strings through DialogFragmentResponseCallback: "backupsettings"
 * for yes, and "never_backupsettings" or "not_now_backupsettings" for not now, depending on the
 * checkbox. The host Activity must implement that interface, because both click handlers cast to
 * it.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.htc.backup.R;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcCheckBox;
import com.htc.widget.HtcListItem;
import com.htc.widget.HtcListItem2LineText;

public class ContextualReminderSignupDialog extends DialogFragment
{
	private HtcCheckBox checkBox;

	public static ContextualReminderSignupDialog newInstance(int title)
	{
		ContextualReminderSignupDialog dailog = new ContextualReminderSignupDialog();
		Bundle args = new Bundle();
		args.putInt("title", title);
		dailog.setArguments(args);
		return dailog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Activity act = getActivity();
		Dialog dialog = null;

		// With no Activity attached, no dialog is built and null is returned.
		if (act != null)
		{
			String whatChanged = getWhatToRemind(act.getIntent());
			// The message is message_1, the trigger phrase, then message_2, joined by spaces; for
			// example, "sms_sent" puts the sms_sent string between the two parts.
			String reminderText = this.getString(R.string.contextual_signup_dialog_message_1) + " " + whatChanged
					+ " " + this.getString(R.string.contextual_signup_dialog_message_2);

			final HtcAlertDialog.Builder alertDialog = new HtcAlertDialog.Builder(act);
			alertDialog.setTitle(R.string.contextual_signup_signup_title);

			HtcListItem listitem = (HtcListItem) ((LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.specific_contextual_reminder_dialog_checkbox, null);
			HtcListItem2LineText text = (HtcListItem2LineText) listitem
					.findViewById(R.id.contextual_reminder_never_show_text);
			text.setPrimaryText(R.string.contextual_reminder_do_not_ask_again);

			checkBox = (HtcCheckBox) listitem.findViewById(R.id.contextual_reminder_never_show_checkbox);
			// The checkbox is read only when "Not now" is pressed, so ticking it before "Yes" has
			// no effect.
			checkBox.setClickable(true);

			alertDialog.setView(listitem);
			alertDialog.setMessage(reminderText);
			alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					/* User clicked yes */
					((DialogFragmentResponseCallback) act).onDialogDismiss("backupsettings");

					dialog.dismiss();
				}
			});

			alertDialog.setNegativeButton(R.string.notNow, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					DialogFragmentResponseCallback activity = (DialogFragmentResponseCallback) act;
					// Ticked means never remind again; unticked means the host will reschedule the
					// reminder.
					if (checkBox.isChecked())
					{
						activity.onDialogDismiss("never_backupsettings");
					}
					else
					{
						activity.onDialogDismiss("not_now_backupsettings");
					}
					dialog.cancel();

				}
			});

			dialog = alertDialog.create();
			// Together with setCancelable(false), this forces the user to press a button to leave.
			dialog.setCanceledOnTouchOutside(false);
		}
		this.setCancelable(false);

		return dialog;
	}

	private String getWhatToRemind(Intent intent)
	{
		String whatChanged = null;
		String trigger = intent.getStringExtra("contextual_reminder_trigger");

		if (null != trigger)
		{
			// Matched with endsWith, so a trigger with any prefix, such as "x_app_added", still
			// matches.
			if (trigger.endsWith("app_added"))
			{
				whatChanged = this.getString(R.string.app_added);
			}
			else if (trigger.endsWith("contact_added"))
			{
				whatChanged = this.getString(R.string.contact_added);
			}
			else if (trigger.endsWith("sms_sent"))
			{
				whatChanged = this.getString(R.string.sms_sent);
			}
		}

		return whatChanged;
	}
}
