// Stand-in for the phone maker's framework (com.htc.lib0): the build's debug flag.
package com.htc.lib0.htcdebugflag;

import android.os.Build;

public class HtcWrapHtcDebugFlag {

    /** True on debuggable builds (build type other than "user"). */
    public static boolean Htc_DEBUG_flag = !"user".equals(Build.TYPE);
}
