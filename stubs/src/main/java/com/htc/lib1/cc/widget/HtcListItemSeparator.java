// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): a list section header showing its texts in a row.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemSeparator extends LinearLayout {
    public HtcListItemSeparator(Context context) {
        this(context, null);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Shows text in the index-th text slot (0 is the first), adding slots up to it as needed. */
    public void setText(int index, String text) {
        while (getChildCount() <= index) {
            TextView slot = new TextView(getContext());
            slot.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
            addView(slot);
        }
        ((TextView) getChildAt(index)).setText(text);
    }
}
