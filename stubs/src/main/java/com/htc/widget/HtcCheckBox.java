// Stand-in for the phone maker's older framework name (com.htc.widget): the HtcCheckBox of com.htc.lib1.cc.widget, for layouts that name this package.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcCheckBox extends com.htc.lib1.cc.widget.HtcCheckBox {
    public HtcCheckBox(Context context) {
        super(context);
    }

    public HtcCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
