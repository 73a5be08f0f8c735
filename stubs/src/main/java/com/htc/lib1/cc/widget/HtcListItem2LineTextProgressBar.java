// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): two lines of text, a stamp text beside the second, and a horizontal ProgressBar.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

public class HtcListItem2LineTextProgressBar extends HtcListItem2LineText {
    private final TextView stamp;
    private final ProgressBar progressBar;

    public HtcListItem2LineTextProgressBar(Context context) {
        this(context, null);
    }

    public HtcListItem2LineTextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        stamp = new TextView(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(stamp);
        addView(progressBar);
    }

    public void setSecondaryStampText(String text) {
        stamp.setText(text);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
