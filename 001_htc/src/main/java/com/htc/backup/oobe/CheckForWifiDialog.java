package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.cs.backup.service.model.AppModel;
import com.htc.lib1.cc.widget.HtcAlertDialog;

/**
 * Asks the user, who is not on Wi-Fi and has not allowed mobile data, to connect to Wi-Fi or to
 * use mobile data. The choice goes to the host's onDialogDismiss as "wifi", "mobile" (after mobile
 * data is allowed in AppModel) or "cancel"; the host must implement
 * DialogFragmentResponseCallback, whose returnCallingActivityIntension picks the backup or restore
 * wording.
 */
public class CheckForWifiDialog extends DialogFragment {

    /**
     * Static like NoNetworkDialog's: the dialog most recently created by any instance, until that
     * instance's view is destroyed.
     */
    private static Dialog dialog;

    public static boolean isShown() {
        return (dialog != null) ? dialog.isShowing() : false;
    }

    @Override
    public void onDestroyView() {
        if (dialog == getDialog()) {
            dialog = null;
        }
        super.onDestroyView();
    }

    private void report(String response) {
        DialogFragmentResponseCallback callback = (DialogFragmentResponseCallback) getActivity();
        if (callback != null) {
            callback.onDialogDismiss(response);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        report(DialogFragmentResponseCallback.DIALOG_RESPONSE_CANCEL);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean forBackup = DialogFragmentResponseCallback.IS_CALLED_FOR_BACKUP.equals(
                ((DialogFragmentResponseCallback) getActivity()).returnCallingActivityIntension());
        String message = getString(forBackup ? R.string.wifi_dialog_text_1 : R.string.wifi_dialog_restore_text_1)
                + "\n\n" + getString(forBackup ? R.string.wifi_dialog_text_2 : R.string.wifi_dialog_restore_text_2);

        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wifi_network_dialog)
                .setMessage(message)
                .setPositiveButton(R.string.wifi_dialog_connect_to_wifi, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        report(DialogFragmentResponseCallback.DIALOG_RESPONSE_WIFI);
                        d.dismiss();
                    }
                })
                .setNeutralButton(R.string.wifi_dialog_use_mobile_data, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        AppModel.get(getActivity()).setMobileNetworkAllowed(true);
                        report(DialogFragmentResponseCallback.DIALOG_RESPONSE_MOBILE);
                        d.dismiss();
                    }
                })
                .setNegativeButton(R.string.html_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        report(DialogFragmentResponseCallback.DIALOG_RESPONSE_CANCEL);
                        d.dismiss();
                    }
                });
        setCancelable(true);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
