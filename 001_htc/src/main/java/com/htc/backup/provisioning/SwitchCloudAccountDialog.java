/*
 * Shows a confirmation dialog asking the user to replace the cloud account linked earlier. Tapping
 * Yes sends the key "switchCloudAccount" to the host activity before the dialog closes, so the
 * host must implement DialogFragmentResponseCallback. Cancelling calls the activity's back
 * handling instead.
 */
package com.htc.backup.provisioning;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.backup.R;
import com.htc.backup.oobe.DialogFragmentResponseCallback;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchCloudAccountDialog extends DialogFragment {

    static final Logger LOGGER = LoggerFactory.getLogger(SwitchCloudAccountDialog.class);

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling counts as declining, so the host activity moves back rather than staying on
        // this screen.
        getActivity().onBackPressed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_auth_required)
                .setMessage(
                        "\n" + getResources().getString(R.string.msg_replace_account_warning)
                                + "\n")
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOGGER.debug("User agreed to switch from previously associated cloud account");
                        ((DialogFragmentResponseCallback)getActivity()).onDialogDismiss("switchCloudAccount");
                                dialog.dismiss();
                    }
                });
        // A cancelable fragment lets the Back key reach onCancel above.
        setCancelable(true);

        Dialog dialog = builder.create();
        // Taps outside the dialog do not cancel it, so only Back or the Yes button closes it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
