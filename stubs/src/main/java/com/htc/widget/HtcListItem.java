// Stand-in for the phone maker's older framework name (com.htc.widget): the HtcListItem of com.htc.lib1.cc.widget, for layouts that name this package.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcListItem extends com.htc.lib1.cc.widget.HtcListItem {
    public HtcListItem(Context context) {
        super(context);
    }

    public HtcListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
