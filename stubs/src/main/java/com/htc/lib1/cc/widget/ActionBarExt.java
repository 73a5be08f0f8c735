// Stand-in for the phone maker's UI framework (com.htc.lib1.cc): shows an ActionBarContainer as the activity's action bar custom view.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public class ActionBarExt {
    private final ActionBar actionBar;
    private final ActionBarContainer container;

    /** Reuses the container already set on actionBar, so views added through an earlier ActionBarExt stay. */
    public ActionBarExt(Activity activity, ActionBar actionBar) {
        this.actionBar = actionBar;
        if (actionBar.getCustomView() instanceof ActionBarContainer) {
            container = (ActionBarContainer) actionBar.getCustomView();
        } else {
            container = new ActionBarContainer(activity);
            actionBar.setCustomView(container, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public ActionBarContainer getCustomContainer() {
        return container;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        actionBar.setBackgroundDrawable(drawable);
    }
}
