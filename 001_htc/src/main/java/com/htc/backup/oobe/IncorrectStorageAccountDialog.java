/*
 * Shows a non-cancelable alert saying the user signed into the wrong cloud storage account. Its
 * only button, OK, reports "incorrectCloudSA" to the host activity through
 * DialogFragmentResponseCallback.onDialogDismiss and then closes the dialog.
 */
package com.htc.backup.oobe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.backup.R;
import com.htc.lib1.cc.widget.HtcAlertDialog.Builder;

public class IncorrectStorageAccountDialog extends DialogFragment {

    @Override
    @SuppressLint("ValidFragment")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity context = getActivity();
        Dialog ret = null;

        // With no attached activity, no dialog is built and null is returned.
        if (context != null) {

            final Builder builder = new Builder(context);
            builder.setTitle(getResources().getString(R.string.MustUseCorrectCloudStorageLabel));

            builder.setMessage("\n" + getString(R.string.SignedIntoWrongCloudSA) + "\n");
            builder.setPositiveButton(R.string.OK, new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The host activity must implement DialogFragmentResponseCallback, or this
                    // cast throws ClassCastException.
                    final DialogFragmentResponseCallback listener = (DialogFragmentResponseCallback) getActivity();
                    listener.onDialogDismiss("incorrectCloudSA");
                    dialog.dismiss();
                }
            });
            ret = builder.create();
            // Together with setCancelable(false), neither back nor a tap outside can close the
            // dialog, so OK is the only way out.
            ret.setCanceledOnTouchOutside(false);
        }
        setCancelable(false);
        return ret;
    }
}
