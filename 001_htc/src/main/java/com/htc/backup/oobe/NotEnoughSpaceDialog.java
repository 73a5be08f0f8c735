package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Tells the user the phone has not enough free space for the chosen backup. OK reports
 * "storageLow" to the host's onDialogDismiss, cancelling reports it to onDialogCancel; the host
 * must implement DialogFragmentResponseCallback.
 */
public class NotEnoughSpaceDialog extends DialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((DialogFragmentResponseCallback) getActivity()).onDialogCancel(DialogFragmentResponseCallback.DIALOG_STORAGE_LOW);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.restore_space_not_enough_title)
                .setMessage(R.string.restore_space_not_enough_message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogFragmentResponseCallback) getActivity()).onDialogDismiss(DialogFragmentResponseCallback.DIALOG_STORAGE_LOW);
                        dialog.dismiss();
                    }
                });
        setCancelable(true);
        return builder.create();
    }
}
