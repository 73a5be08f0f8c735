package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Tells the user that the account has no backup to restore. OK or cancelling reports "noBackup"
 * to the host's onDialogDismiss; the host must implement DialogFragmentResponseCallback.
 */
public class NoBackupDialog extends DialogFragment {

    private void reportDismiss() {
        DialogFragmentResponseCallback callback = (DialogFragmentResponseCallback) getActivity();
        if (callback != null) {
            callback.onDialogDismiss(DialogFragmentResponseCallback.DIALOG_NOBACKUP);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        reportDismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.restore_no_backup_title)
                .setMessage(R.string.restore_no_backup_message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reportDismiss();
                        dialog.dismiss();
                    }
                });
        setCancelable(true);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
