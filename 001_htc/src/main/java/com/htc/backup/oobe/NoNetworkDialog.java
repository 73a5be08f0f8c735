/*
 * Shows a cancellable alert telling the user no suitable network is available, offering a jump to
 * system settings or a cancel. Both buttons, and cancelling the dialog, start the
 * BackupRestoreManager service with a "cancelPrepare" intent; the flags passed to getInstance
 * decide whether the backup is also cancelled on the cancel path and whether the host activity
 * finishes afterwards. A static reference to the latest dialog lets other code ask isShown()
 * without holding the fragment.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;

public class NoNetworkDialog extends DialogFragment {
    /**
     * Static, so it holds the dialog most recently created by any instance until that instance's
     * view is destroyed, and isShown() reports on that one only.
     */
    private static Dialog dialog;
    /**
     * Built in onCreateDialog, so it is null until the dialog has been created; onCancel and both
     * button handlers rely on that order.
     */
    public Intent cancelPrepare;

    // argument keys
    public static final String SEND_CANCEL = "sendCancel";
    public static final String FINISH_PARENT = "finishParent";

    /**
     * Flags go into the arguments bundle rather than fields so they survive the fragment being
     * recreated; the click handlers read them back at click time.
     */
    public static NoNetworkDialog getInstance(boolean sendCancel, boolean finishParent) {
        NoNetworkDialog noNetworkDialog = new NoNetworkDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SEND_CANCEL, sendCancel);
        bundle.putBoolean(FINISH_PARENT, finishParent);
        noNetworkDialog.setArguments(bundle);
        return noNetworkDialog;
    }

    public static boolean isShown() {
        // Reports false when no dialog has been created or the last one was already cleared in
        // onDestroyView.
        return (dialog != null) ? dialog.isShowing() : false;
    }

    @Override
    public void onDestroyView() {
        // Clears the static only if it still points to this fragment's dialog, so destroying an
        // older instance does not drop a newer instance's dialog.
        if (dialog == getDialog()) {
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached by the back key (the fragment is cancellable) and by dialog.cancel() in the
        // negative handler; it backs out of the host activity before asking the service to cancel
        // preparation.
        getActivity().onBackPressed();
        getActivity().startService(cancelPrepare);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        // Explicit intent: the action string is only a tag, the target is fixed to the
        // BackupRestoreManager component.
        cancelPrepare = new Intent("cancelPrepare")
                .setClass(getActivity(), BackupRestoreManager.class);
        builder.setTitle(R.string.oobe_no_network)
                .setMessage(getString(R.string.oobe_error_no_suitable_network_connection))
                .setPositiveButton(R.string.button_text_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // dismiss() rather than cancel(), so onCancel does not run and the
                                // activity is not backed out on this path.
                                dialog.dismiss();
                                getActivity().startActivity(
                                        new Intent(Settings.ACTION_SETTINGS));
                                // cancel the pending preparation so the precondition dialog is not shown again
                                getActivity().startService(cancelPrepare);

                                // Unlike the negative button, the settings path cancels the backup
                                // regardless of the SEND_CANCEL flag.
                                CheckNetworkStatus.cancelBackup(getActivity());

                                if (getArguments().getBoolean(FINISH_PARENT)) {
                                    getActivity().finish();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The backup is cancelled here only when the caller asked for it,
                                // e.g. getInstance(false, true) leaves it running but still
                                // finishes the activity.
                                if (getArguments().getBoolean(SEND_CANCEL)) {
                                    CheckNetworkStatus.cancelBackup(getActivity());
                                }
                                // cancel the pending preparation so the precondition dialog is not shown again
                                getActivity().startService(cancelPrepare);
                                // cancel() goes through onCancel above, which also presses back
                                // and starts the service with cancelPrepare.
                                dialog.cancel();
                                if (getArguments().getBoolean(FINISH_PARENT)) {
                                    getActivity().finish();
                                }
                            }
                        });
        setCancelable(true);
        dialog = builder.create();
        // Back cancels, but a tap outside the dialog is ignored.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
