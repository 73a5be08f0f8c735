/*
 * Tells the user they are not the device owner and reports their choice to the host activity
 * through DialogFragmentResponseCallback. With a button count of 1 only an OK button is shown; any
 * other count offers restore and cancel. The count is kept in the fragment arguments so a
 * recreated fragment rebuilds the same variant.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.backup.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotOwnerDialog extends DialogFragment  {

    static final Logger LOGGER = LoggerFactory.getLogger(NotOwnerDialog.class);
    /**
     * Default used only when the fragment has no arguments at all, i.e. built with the no-arg
     * constructor and never given a bundle.
     */
    private int mButtonCount = 1;
    
    public NotOwnerDialog(){
    }

    /**
     * Writes the count into the arguments as well as the field, so recreation through the no-arg
     * constructor still reads it in onCreateDialog.
     */
    public NotOwnerDialog(int buttonCount){
        mButtonCount = buttonCount;
        Bundle args = new Bundle();
        args.putInt("buttonCount", buttonCount);
        setArguments(args);
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Backs out of the host activity; with setCancelable(false) below, the back key and
        // outside taps never lead here.
        getActivity().onBackPressed();
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Arguments win over the field; a bundle without "buttonCount" yields 0, which selects
            // the two-button variant.
            mButtonCount = getArguments().getInt("buttonCount");
        }
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(getActivity());
        
        if (mButtonCount == 1) {
            builder.setTitle(R.string.not_owner_dialog_title)
                    .setMessage("\n" + getString(R.string.not_owner_dialog_message) + "\n")
                    .setPositiveButton(R.string.not_owner_ok,
                       new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LOGGER.debug("Dismissing not owner dialog");
                                ((DialogFragmentResponseCallback) getActivity()).onDialogDismiss("notOwnerOk");
                                dialog.dismiss();
                            }
                        });
        }else {
            builder.setTitle(R.string.not_owner_dialog_title)
                    .setMessage("\n" + getString(R.string.not_owner_dialog_message) + "\n")
                    .setPositiveButton(R.string.not_owner_restore,
                       new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LOGGER.debug("Dismissing not owner dialog");
                                ((DialogFragmentResponseCallback) getActivity()).onDialogDismiss("notOwnerOk");
                                dialog.dismiss();
                            }
                        })
                    .setNegativeButton(R.string.not_owner_cancel,
                            new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int id) {
                                     ((DialogFragmentResponseCallback) getActivity()).onDialogDismiss("notOwnerCancel");
                                     dialog.dismiss();
                                 }
                             });
        }
        
        // Blocks back and outside taps so the host always receives one of the button callbacks.
        setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
