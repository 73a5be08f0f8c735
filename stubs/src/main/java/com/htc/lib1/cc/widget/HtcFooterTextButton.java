// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): a plain Button for the footer bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcFooterTextButton extends Button {
    public HtcFooterTextButton(Context context) {
        super(context);
    }

    public HtcFooterTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
