/*
 * Builds a non-cancelable result dialog from string resource IDs passed in fragment arguments: one
 * title and up to three body parts. Because the IDs live in the arguments Bundle, a recreated
 * fragment rebuilds the same dialog. Part 1 is always shown, while parts 2 and 3 are hidden when
 * their ID is 0. Pressing OK dismisses the dialog and reports NAME to the host activity, which
 * must implement DialogFragmentResponseCallback.
 */
package com.htc.backup.oobe;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcAlertDialog;

public class RestoreResultDialog extends DialogFragment
{
    public static final String NAME = "RestoreResultDialog";

    /**
     * Use this factory rather than the bare constructor, because onCreateDialog reads all four
     * keys from the arguments. Pass 0 for a body part that should be hidden.
     */
    public static RestoreResultDialog newInstance(int title, int body_part1,
            int body_part2, int body_part3)
    {
        RestoreResultDialog frag = new RestoreResultDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("body_part1", body_part1);
        args.putInt("body_part2", body_part2);
        args.putInt("body_part3", body_part3);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        HtcAlertDialog.Builder dlg_splus = new HtcAlertDialog.Builder(getActivity());
        LayoutInflater inflater_splus = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view_splus = inflater_splus.inflate(
                R.layout.dialog_restore_result, null);

        // The title is a custom TextView so it can take the screen-title text appearance and the
        // dialog's horizontal title padding.
        TextView msgView = new TextView(getActivity());
        msgView.setText(getResources().getString(getArguments().getInt("title")));
        msgView.setTextAppearance(getActivity(), R.style.textAppearanceScreenTitle);
        msgView.setPadding(getResources().getDimensionPixelSize(R.dimen.htc_dialog_title_width_padding), 0, getResources().getDimensionPixelSize(R.dimen.htc_dialog_title_width_padding), 0);
        dlg_splus.setCustomTitle(msgView);

        dlg_splus.setView(view_splus);

        TextView body1 = (TextView) view_splus
                .findViewById(R.id.restore_result_body_part1);
        TextView body2 = (TextView) view_splus
                .findViewById(R.id.restore_result_body_part2);
        TextView body3 = (TextView) view_splus
                .findViewById(R.id.restore_result_body_part3);
        body1.setText(getResources().getString(
                getArguments().getInt("body_part1")));
        // An ID of 0 marks the part as absent; getInt also returns 0 if the key is missing.
        if (getArguments().getInt("body_part2") != 0)
        {
            body2.setText(getResources().getString(
                    getArguments().getInt("body_part2")));
        }
        else
        {
            body2.setVisibility(View.GONE);
        }
        if (getArguments().getInt("body_part3") != 0)
        {
            // The trailing newline leaves an extra blank line after the third part.
            body3.setText(getResources().getString(
                    getArguments().getInt("body_part3"))
                    + "\n");
        }
        else
        {
            body3.setVisibility(View.GONE);
        }
        dlg_splus.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Casting the activity throws ClassCastException if the host does not implement
                // the callback interface.
                DialogFragmentResponseCallback callback = (DialogFragmentResponseCallback) getActivity();
                callback.onDialogDismiss(NAME);
            }
        });
        // With back press and outside touches disabled, the OK button is the way out, so the host
        // gets its dismiss callback.
        setCancelable(false);

        return dlg_splus.create();
    }
}
