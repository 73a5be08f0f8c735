// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): a plain ProgressDialog.
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {

    public HtcProgressDialog(Context context) {
        super(context);
    }

    /** Shows a spinning dialog with the given title and message and returns it. */
    public static HtcProgressDialog show(Context context, CharSequence title, CharSequence message) {
        HtcProgressDialog dialog = new HtcProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.show();
        return dialog;
    }
}
