package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Tells the user the chosen backup cannot be restored, with the message given to newInstance.
 * OK reports "badBackup" to the host's onDialogDismiss, cancelling reports it to onDialogCancel;
 * the host must implement DialogFragmentResponseCallback.
 */
public class BadBackupDialog extends DialogFragment {

    private static final String STRING_ID = "stringId";

    public static BadBackupDialog newInstance(int stringId) {
        BadBackupDialog dialog = new BadBackupDialog();
        Bundle args = new Bundle();
        args.putInt(STRING_ID, stringId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((DialogFragmentResponseCallback) getActivity()).onDialogCancel(DialogFragmentResponseCallback.DIALOG_BADBACKUP);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sanity_check_failed_title)
                .setMessage(getArguments().getInt(STRING_ID))
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogFragmentResponseCallback) getActivity()).onDialogDismiss(DialogFragmentResponseCallback.DIALOG_BADBACKUP);
                        dialog.dismiss();
                    }
                });
        setCancelable(true);
        return builder.create();
    }
}
