// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): a plain ListView that can draw section dividers.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HtcListView extends ListView {
    private IDividerController dividerController;
    private final Paint sectionPaint = new Paint();

    public HtcListView(Context context) {
        this(context, null);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sectionPaint.setColor(Color.GRAY);
    }

    /** Below every row whose divider type is 0, a thicker section line is drawn over the plain divider. */
    public void setDividerController(IDividerController controller) {
        dividerController = controller;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dividerController == null) {
            return;
        }
        float thickness = 2 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount() - 1; i++) {
            if (dividerController.getDividerType(getFirstVisiblePosition() + i) == 0) {
                View child = getChildAt(i);
                canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + thickness, sectionPaint);
            }
        }
    }
}
