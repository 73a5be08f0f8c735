/*
 * Shows an alert asking the user to confirm switching away from the cloud account used before. It
 * has only a positive button. Pressing it reports "switchCloudAccount" to the hosting activity
 * through DialogFragmentResponseCallback, then dismisses the dialog. The host activity must
 * implement that interface, or the cast in the click handler throws ClassCastException.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchCloudAccountDialog extends DialogFragment {
    
    final static Logger LOGGER = LoggerFactory.getLogger(SwitchCloudAccountDialog.class);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        
        builder.setTitle(R.string.dialog_title_switch_cloud_account)
        .setMessage("\n" + getResources().getString(R.string.dialog_messages_switch_cloud_account) +"\n")
        .setPositiveButton(R.string.button_switch, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
              LOGGER.debug("User agreed to switch from previously associated cloud account");
              
              DialogFragmentResponseCallback activity = (DialogFragmentResponseCallback) getActivity();
              // Closing the dialog in any other way reports nothing to the activity, since this is
              // the only callback the dialog makes.
              activity.onDialogDismiss("switchCloudAccount");
              dialog.dismiss();
          }
      });
      
        setCancelable(true);
        
        Dialog dialog = builder.create();
        // Together with setCancelable(true), the back key still cancels the dialog, but a touch
        // outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        
        return dialog;
    }

}
