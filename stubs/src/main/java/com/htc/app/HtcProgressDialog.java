// Stand-in for the phone maker's older framework name (com.htc.app): the same ProgressDialog as com.htc.lib1.cc.app's.
package com.htc.app;

import android.content.Context;

public class HtcProgressDialog extends com.htc.lib1.cc.app.HtcProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }
}
