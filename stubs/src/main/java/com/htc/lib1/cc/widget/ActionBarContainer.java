// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): the row of views that is the action bar's custom view.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class ActionBarContainer extends LinearLayout {
    public ActionBarContainer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Puts view first in the row. */
    public void addLeftView(View view) {
        addView(view, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts view in the row, taking the room that is left. */
    public void addCenterView(View view) {
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
}
