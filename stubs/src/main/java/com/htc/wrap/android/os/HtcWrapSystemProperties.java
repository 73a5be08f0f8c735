// Stand-in for the phone maker's framework (com.htc.wrap): reads Android system properties.
package com.htc.wrap.android.os;

import java.lang.reflect.Method;

public class HtcWrapSystemProperties {

    /**
     * The value of the system property {@code key}, or "" when it is unset or cannot be read.
     * android.os.SystemProperties is hidden, so it is reached by reflection.
     */
    public static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            return (String) m.invoke(null, key, "");
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
