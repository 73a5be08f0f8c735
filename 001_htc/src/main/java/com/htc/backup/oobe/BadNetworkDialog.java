/*
 * Shows a cancelable alert telling the user that the backup manifests could not be fetched. Its
 * only button logs the event and dismisses the dialog, and does nothing else to the activity.
 */
package com.htc.backup.oobe;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cc.widget.HtcAlertDialog;

@SuppressLint({"ValidFragment"})
class BadNetworkDialog extends DialogFragment {
   final RestoreList restoreList;

   BadNetworkDialog(RestoreList restoreList) {
      this.restoreList = restoreList;
   }

   public Dialog onCreateDialog(Bundle savedInstanceState) {
      HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this.getActivity());
      builder.setTitle(2131427395).setMessage(2131427394).setPositiveButton(2131427483, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            RestoreList.LOGGER.debug("manifest fetch timeout BadNetworkDialog in RestoreList");
            dialog.dismiss();
         }
      });
      // Lets the back key close the dialog as well as the button.
      this.setCancelable(true);
      return builder.create();
   }
}
