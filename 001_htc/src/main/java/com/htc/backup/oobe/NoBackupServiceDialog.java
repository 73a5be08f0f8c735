/*
 * Shows an error dialog when the backup service is not active, built as one OK button or as retry
 * plus cancel depending on the button count kept in the fragment arguments. Every button reports a
 * tag to the hosting activity through DialogFragmentResponseCallback and then dismisses the
 * dialog. A cancel through back calls the activity's onBackPressed, and outside touches do not
 * close the dialog.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoBackupServiceDialog extends DialogFragment {
    static final Logger LOGGER = LoggerFactory.getLogger(NoBackupServiceDialog.class);
    /**
     * With the no-argument constructor and no arguments this stays 0, which takes the retry/cancel
     * branch; for example new NoBackupServiceDialog(1) stores 1 and gives the single OK button.
     */
    private int mButtonCount;
    
    public NoBackupServiceDialog () {
    }

    /**
     * The button count is also kept in the fragment arguments, so a re-created dialog keeps it.
     */
    public NoBackupServiceDialog (int buttonCount) {
        mButtonCount = buttonCount;
        Bundle args = new Bundle();
        args.putInt("buttonCount", buttonCount);
        setArguments(args);
    }
    
    /**
     * Passes the cancel on to the hosting activity as a back press.
     */
    public void onCancel (DialogInterface dialog) {
        super.onCancel (dialog);
        getActivity().onBackPressed();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments because a re-created fragment is built with the no-argument
        // constructor.
        if (getArguments() != null) {
            mButtonCount = getArguments().getInt("buttonCount");
        }
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        if (mButtonCount == 1) {
	        builder.setTitle(R.string.error_title)
	                .setMessage("\n" + getString(R.string.no_backup_service_message) + "\n")
	                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        LOGGER.debug("Dismissing no backup service dialog (afw)");
	                        // The cast needs the host activity to implement
	                        // DialogFragmentResponseCallback, otherwise it throws
	                        // ClassCastException.
	                        DialogFragmentResponseCallback callback = (DialogFragmentResponseCallback) getActivity();
	                        callback.onDialogDismiss("noBackupServiceOk");
	                        dialog.dismiss();
	                    }
	                });
        }
        else {
	        builder.setTitle(R.string.error_title)
	                .setMessage("\n" + getString(R.string.no_backup_service_message) + "\n")
	                .setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        LOGGER.debug("Dismissing no backup service dialog (afw)");
	                        DialogFragmentResponseCallback callback = (DialogFragmentResponseCallback) getActivity();
	                        // Retry reports the same "noBackupServiceOk" tag as the single OK
	                        // button.
	                        callback.onDialogDismiss("noBackupServiceOk");
	                        dialog.dismiss();
	                    }
	                })
	                .setNegativeButton(R.string.html_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        DialogFragmentResponseCallback callback = (DialogFragmentResponseCallback) getActivity();
	                        callback.onDialogDismiss("noBackupServiceCancel");
	                        dialog.dismiss();
	                    }
	                });
        }
        // Makes the fragment itself non-cancelable.
        setCancelable(false);
        Dialog noBackupServiceDialog = builder.create();
        noBackupServiceDialog.setCanceledOnTouchOutside(false);
        return noBackupServiceDialog;
    }
};
