/*
 * Builds an alert titled with the app name that shows the missing DM configuration warning. Its
 * only close button dismisses it and reports "noDMAuthorization" to the host activity through
 * DialogFragmentResponseCallback.
 */
package com.htc.backup.oobe;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.backup.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Warns that the app is not DM configured; closing it reports back to the hosting activity.
 */
public class AppNotDMConfiguredDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();
        Dialog dialog = null;

        // With no attached activity, onCreateDialog returns null.
        if (activity != null) {
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(activity);
            builder.setTitle(this.getResources().getString(R.string.app_name));
            builder.setMessage("\n" + this.getString(R.string.msg_no_dm_config_warning));

            builder.setPositiveButton(R.string.act_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The host activity must implement DialogFragmentResponseCallback, or the cast
                    // on the next line throws ClassCastException.
                    dialog.dismiss();
                    ((DialogFragmentResponseCallback)getActivity()).onDialogDismiss("noDMAuthorization");
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            // Together with setCancelable(false), neither outside touches nor the back key close
            // the dialog, so only the button does.
            dialog.setCanceledOnTouchOutside(false);
        }
        // this dialog cannot be cancelled
        setCancelable(false);

        return dialog;
    }

}
