// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): a FrameLayout that pads its content clear of the status bar, action bar and bottom system bar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class HtcOverlapLayout extends FrameLayout {

    /** Told the system window insets each time they are applied. */
    public interface OnGetSysWinInfoListener {
        void onGetSysWinInfo(Rect insets);
    }

    private boolean insetStatusBar;
    private boolean insetActionbarTop;
    private boolean insetBottomSystemWindow = true;
    private OnGetSysWinInfoListener listener;

    public HtcOverlapLayout(Context context) {
        super(context);
    }

    public HtcOverlapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInsetStatusBar(boolean inset) {
        insetStatusBar = inset;
        requestApplyInsets();
    }

    public void setInsetActionbarTop(boolean inset) {
        insetActionbarTop = inset;
        requestApplyInsets();
    }

    public void setInsetBottomSystemWindow(boolean inset) {
        insetBottomSystemWindow = inset;
        requestApplyInsets();
    }

    public void setOnGetSysWinListener(OnGetSysWinInfoListener l) {
        listener = l;
        requestApplyInsets();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        Rect sys = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        int top = (insetStatusBar ? sys.top : 0) + (insetActionbarTop ? actionBarHeight() : 0);
        setPadding(getPaddingLeft(), top, getPaddingRight(), insetBottomSystemWindow ? sys.bottom : 0);
        if (listener != null) {
            listener.onGetSysWinInfo(sys);
        }
        return insets.consumeSystemWindowInsets();
    }

    private int actionBarHeight() {
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int size = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return size;
    }
}
