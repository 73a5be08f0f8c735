// Stand-in for the phone maker's framework (com.htc.lib2): applies the system font scale setting.
package com.htc.lib2.configuration;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;

public class HtcWrapConfiguration {

    /** Puts the font scale of the system setting into the context's resources when it differs. */
    public static void applyHtcFontscale(Context context) {
        Resources res = context.getResources();
        float scale = settingFontScale(context);
        if (res.getConfiguration().fontScale != scale) {
            Configuration config = new Configuration(res.getConfiguration());
            config.fontScale = scale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /** Whether the system setting's font scale is no longer fontScale. */
    public static boolean checkHtcFontscaleChanged(Context context, float fontScale) {
        return settingFontScale(context) != fontScale;
    }

    private static float settingFontScale(Context context) {
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE,
                context.getResources().getConfiguration().fontScale);
    }
}
