// Stand-in for the phone maker's older framework name (com.htc.widget): the HtcListItem2LineText of com.htc.lib1.cc.widget, for layouts that name this package.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcListItem2LineText extends com.htc.lib1.cc.widget.HtcListItem2LineText {
    public HtcListItem2LineText(Context context) {
        super(context);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
