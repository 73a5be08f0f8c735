// Stand-in for the phone maker's older framework (com.htc.configuration): the theme to use now.
package com.htc.configuration;

import android.content.Context;
import android.content.res.Configuration;

public class HtcWrapConfiguration {

    /** The device default dark theme in night mode, its light theme otherwise; category is taken as callers pass it. */
    public static int getHtcThemeId(Context context, int category) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? android.R.style.Theme_DeviceDefault
                : android.R.style.Theme_DeviceDefault_Light;
    }
}
