// Stand-in for the phone maker's older framework name (com.htc.widget): the AlertDialog of com.htc.lib1.cc.widget, Builder included.
package com.htc.widget;

import android.content.Context;

public class HtcAlertDialog extends com.htc.lib1.cc.widget.HtcAlertDialog {
    protected HtcAlertDialog(Context context) {
        super(context);
    }
}
