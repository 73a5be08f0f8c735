// Stand-in for the phone maker's framework (com.htc.lib0): the base version and its checked exception.
package com.htc.lib0;

import com.htc.wrap.android.os.HtcWrapSystemProperties;

public class HDKLib0Util {

    /** Thrown by the wrappers when a platform member they need is missing. */
    public static class HDKException extends Exception {
        public HDKException() {
        }

        public HDKException(String message) {
            super(message);
        }
    }

    /**
     * The maker's platform version from ro.build.sense.version (its leading number, e.g. 7.0 for
     * "7.0"); 0 on a device without that platform.
     */
    public static float getHDKBaseVersion() {
        String v = HtcWrapSystemProperties.get("ro.build.sense.version");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\d+(\\.\\d+)?").matcher(v.trim());
        return m.find() ? Float.parseFloat(m.group()) : 0f;
    }
}
