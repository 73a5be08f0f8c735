/*
 * Reads extra per-application data for an Android ApplicationInfo through reflection, so nothing
 * here links against the class that provides it. Three boolean queries go to static methods of the
 * class named in CLASS_NAME_HTCWRAPAPPLICATIONINFO. Three values are read from public fields
 * looked up by name on ApplicationInfo itself. Each public method calls a private lookup helper
 * that resolves the Class and the Method or Field again on every call, with nothing cached, and
 * then invokes or reads it. Lookup and access failures become HDKException, but a RuntimeException
 * thrown by the target method reaches the caller unwrapped.
 */
package com.htc.lib3.android.content.pm;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.htc.lib0.HDKLib0Util.HDKException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HtcWrapApplicationInfo {
    private static final String CLASS_NAME_HTCWRAPAPPLICATIONINFO = "com.htc.wrap.android.content.pm.HtcWrapApplicationInfo";
    private static final String FIELD_NAME_CONFIGUREDBUTTON = "configuredButton";
    private static final String FIELD_NAME_CONFIGUREDEXTFLAG = "configuredExtFlag";
    private static final String FIELD_NAME_DISPLAYED = "displayed";
    private static final String METHOD_NAME_HASHTCSIGNATURES = "hasHTCSignatures";
    private static final String METHOD_NAME_ISDATAPRELOADAPP = "isDataPreloadApp";
    private static final String METHOD_NAME_ISUPDATEDDATAPRELOADAPP = "isUpdatedDataPreloadApp";
    /**
     * This is the same tag string HtcWrapPackageManager uses, so debug output from both classes
     * appears under one tag.
     */
    private static final String TAG = "HtcWrapPackageManager";

    /**
     * The call passes null as the receiver, which only works when the target method is static, and
     * wraps appInfo in a one-element argument array. The result is cast to Boolean and unboxed. A
     * null return would therefore throw a NullPointerException, and none of the catch blocks below
     * convert it.
     */
    public static boolean hasHTCSignatures(ApplicationInfo appInfo) throws HDKException {
        try {
            return ((Boolean) getMethod_HASHTCSIGNATURES().invoke(null, new Object[]{appInfo})).booleanValue();
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            // getTargetException holds whatever the target method threw. An unchecked
            // RuntimeException is rethrown as is, so callers see the real failure. A checked
            // exception or an Error is only logged at debug level and then replaced by an
            // HDKException that carries no cause.
            Throwable cause = e.getTargetException();
            if (cause != null) {
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                Log.d(TAG, "InvocationTargetException caused by:", cause);
            }
            throw new HDKException("Method Invoke failed with InvocationTargetException");
        }
    }

    /**
     * This follows the same invoke-and-unwrap path as hasHTCSignatures, using the method named in
     * METHOD_NAME_ISDATAPRELOADAPP.
     */
    public static boolean isDataPreloadApp(ApplicationInfo appInfo) throws HDKException {
        try {
            return ((Boolean) getMethod_ISDATAPRELOADAPP().invoke(null, new Object[]{appInfo})).booleanValue();
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause != null) {
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                Log.d(TAG, "InvocationTargetException caused by:", cause);
            }
            throw new HDKException("Method Invoke failed with InvocationTargetException");
        }
    }

    /**
     * This follows the same invoke-and-unwrap path as hasHTCSignatures, using the method named in
     * METHOD_NAME_ISUPDATEDDATAPRELOADAPP.
     */
    public static boolean isUpdatedDataPreloadApp(ApplicationInfo appInfo) throws HDKException {
        try {
            return ((Boolean) getMethod_ISUPDATEDDATAPRELOADAPP().invoke(null, new Object[]{appInfo})).booleanValue();
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause != null) {
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                Log.d(TAG, "InvocationTargetException caused by:", cause);
            }
            throw new HDKException("Method Invoke failed with InvocationTargetException");
        }
    }

    /**
     * Field.get boxes an int field into an Integer before this cast. A field of another type would
     * fail with a ClassCastException. For an instance field, a null appInfo makes Field.get throw
     * a NullPointerException. Neither exception is caught here.
     */
    public static int getConfiguredExtFlag(ApplicationInfo appInfo) throws HDKException {
        try {
            return ((Integer) getField("configuredExtFlag").get(appInfo)).intValue();
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * This reads the field the same way as getConfiguredExtFlag, by name, boxed and then unboxed
     * to int.
     */
    public static int getConfiguredButton(ApplicationInfo appInfo) throws HDKException {
        try {
            return ((Integer) getField("configuredButton").get(appInfo)).intValue();
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * This reads the field by name in the same way; Field.get boxes a boolean field into a
     * Boolean, which is then unboxed.
     */
    public static boolean getDisplayed(ApplicationInfo appInfo) throws HDKException {
        try {
            return ((Boolean) getField("displayed").get(appInfo)).booleanValue();
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Class.getField finds only public fields, including inherited ones, and it searches
     * ApplicationInfo, not the wrap class. A missing field becomes an HDKException whose message
     * names it, for example "displayed FieldNotFound".
     */
    private static Field getField(String fieldName) throws HDKException {
        try {
            return ApplicationInfo.class.getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new HDKException(fieldName + " FieldNotFound");
        }
    }

    /**
     * Class.forName loads the wrap class by its full name, and getMethod requires a public method
     * taking exactly one ApplicationInfo. A missing class and a missing method give different
     * HDKException messages, so the log shows which one is absent.
     */
    private static Method getMethod_HASHTCSIGNATURES() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPAPPLICATIONINFO).getMethod(METHOD_NAME_HASHTCSIGNATURES, new Class[]{ApplicationInfo.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapApplicationInfo ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("hasHTCSignatures MethodNotFound");
        }
    }

    private static Method getMethod_ISDATAPRELOADAPP() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPAPPLICATIONINFO).getMethod(METHOD_NAME_ISDATAPRELOADAPP, new Class[]{ApplicationInfo.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapApplicationInfo ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("isDataPreloadApp MethodNotFound");
        }
    }

    private static Method getMethod_ISUPDATEDDATAPRELOADAPP() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPAPPLICATIONINFO).getMethod(METHOD_NAME_ISUPDATEDDATAPRELOADAPP, new Class[]{ApplicationInfo.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapApplicationInfo ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("isUpdatedDataPreloadApp MethodNotFound");
        }
    }
}
