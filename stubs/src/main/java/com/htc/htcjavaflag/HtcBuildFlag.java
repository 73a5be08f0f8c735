// Stand-in for the phone maker's framework (com.htc.htcjavaflag): the build's debug flag.
package com.htc.htcjavaflag;

import android.os.Build;

public class HtcBuildFlag {

    /** True on debuggable builds (build type other than "user"). */
    public static boolean Htc_DEBUG_flag = !"user".equals(Build.TYPE);
}
