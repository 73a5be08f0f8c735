// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): the title text placed in the action bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class ActionBarText extends TextView {
    public ActionBarText(Context context) {
        super(context);
        setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
    }

    public void setPrimaryText(int resId) {
        setText(resId);
    }
}
