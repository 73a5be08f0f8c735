/*
 * Exposes five package-manager operations whose implementations live in the class named by
 * CLASS_NAME_HTCWRAPPACKAGEMANAGER, reached by reflection so this code loads without it. Each
 * public method gets its Method from a matching private getMethod_ helper. That helper runs
 * Class.forName and getMethod with the exact parameter types on every call. The method is then
 * invoked statically, with the caller's PackageManager first and the other arguments following in
 * order. Lookup and access failures become HDKException; a RuntimeException from the target is
 * rethrown unchanged, and any other cause is logged and replaced by an HDKException.
 */
package com.htc.lib3.android.content.pm;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.htc.lib0.HDKLib0Util.HDKException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Observer;

public class HtcWrapPackageManager {
    private static final String CLASS_NAME_HTCWRAPPACKAGEMANAGER = "com.htc.wrap.android.content.pm.HtcWrapPackageManager";
    public static final String HTC_FOTA_APP_INSTALLER = "HTCFotaAppInstaller";
    public static final String HTC_INSTALLER = "HTCInstaller";
    private static final String METHOD_NAME_GETHOMEACTIVITIES = "getHomeActivities";
    private static final String METHOD_NAME_GETINSTALLEDHTCPACKAGES = "getInstalledHTCPackages";
    private static final String METHOD_NAME_INSTALLPRELOADPACKAGES = "installPreloadPackages";
    private static final String METHOD_NAME_REPLACEPREFERREDACTIVITY = "replacePreferredActivity";
    private static final String METHOD_NAME_SETAPPNAME = "setAppName";
    private static final String TAG = "HtcWrapPackageManager";

    /**
     * regions and observer are forwarded untouched, null included. This wrapper returns as soon as
     * invoke returns. Anything reported through observer comes from the target, not from this
     * code.
     */
    public static void installPreloadPackages(PackageManager pm, String[] regions, Observer observer) throws HDKException {
        try {
            getMethod_INSTALLPRELOADPACKAGES().invoke(null, new Object[]{pm, regions, observer});
        } catch (IllegalAccessException e) {
            throw new HDKException("Method invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e) {
            // A RuntimeException thrown inside the target is rethrown as is so its type and
            // message survive. A checked cause or an Error is logged at debug level and then
            // replaced by an HDKException without the cause attached.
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
     * match is boxed with Integer.valueOf because invoke takes Object arguments. The lookup
     * declares Integer.TYPE, so reflection unboxes it back to a primitive int for the target. A
     * null in set or activity is passed straight through.
     */
    public static void replacePreferredActivity(PackageManager pm, IntentFilter filter, int match, ComponentName[] set, ComponentName activity) throws HDKException {
        try {
            getMethod_REPLACEPREFERREDACTIVITY().invoke(null, new Object[]{pm, filter, Integer.valueOf(match), set, activity});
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
     * outHomeCandidates is the same list object handed to the target, so any entries the target
     * adds are visible to the caller afterwards. The returned ComponentName is cast without a
     * check and may be null.
     */
    public static ComponentName getHomeActivities(PackageManager pm, List<ResolveInfo> outHomeCandidates) throws HDKException {
        try {
            return (ComponentName) getMethod_GETHOMEACTIVITIES().invoke(null, new Object[]{pm, outHomeCandidates});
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
     * The raw List from the target is cast without checking its elements, so a non-String element
     * would fail only when a caller reads it as a String. A null return is passed back as null.
     */
    public static List<String> getInstalledHTCPackages(PackageManager pm) throws HDKException {
        try {
            return (List) getMethod_GETINSTALLEDHTCPACKAGES().invoke(null, new Object[]{pm});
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
     * Both strings are forwarded in the order packageName then name, matching the two String.class
     * entries in the lookup. Swapping the arguments would not be caught, because both have the
     * same type.
     */
    public static void setAppName(PackageManager pm, String packageName, String name) throws HDKException {
        try {
            getMethod_SETAPPNAME().invoke(null, new Object[]{pm, packageName, name});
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
     * getMethod matches declared parameter types exactly and does no widening. The target must
     * therefore declare exactly PackageManager, String[] and Observer, in that order, or the
     * lookup fails with "installPreloadPackages MethodNotFound".
     */
    private static Method getMethod_INSTALLPRELOADPACKAGES() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPPACKAGEMANAGER).getMethod(METHOD_NAME_INSTALLPRELOADPACKAGES, new Class[]{PackageManager.class, String[].class, Observer.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapPackageManager ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("installPreloadPackages MethodNotFound");
        }
    }

    /**
     * Integer.TYPE selects a primitive int parameter. Using Integer.class instead would look for a
     * different signature and fail the lookup.
     */
    private static Method getMethod_REPLACEPREFERREDACTIVITY() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPPACKAGEMANAGER).getMethod(METHOD_NAME_REPLACEPREFERREDACTIVITY, new Class[]{PackageManager.class, IntentFilter.class, Integer.TYPE, ComponentName[].class, ComponentName.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapPackageManager ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("replacePreferredActivity MethodNotFound");
        }
    }

    /**
     * List.class is the erased type, so the ResolveInfo element type plays no part in matching the
     * target's signature.
     */
    private static Method getMethod_GETHOMEACTIVITIES() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPPACKAGEMANAGER).getMethod(METHOD_NAME_GETHOMEACTIVITIES, new Class[]{PackageManager.class, List.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapPackageManager ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("getHomeActivities MethodNotFound");
        }
    }

    /**
     * The target must take only a PackageManager; a missing class or method is reported by name in
     * the HDKException.
     */
    private static Method getMethod_GETINSTALLEDHTCPACKAGES() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPPACKAGEMANAGER).getMethod(METHOD_NAME_GETINSTALLEDHTCPACKAGES, new Class[]{PackageManager.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapPackageManager ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("getInstalledHTCPackages MethodNotFound");
        }
    }

    /**
     * The lookup expects a PackageManager followed by two String parameters, in the order
     * setAppName passes them.
     */
    private static Method getMethod_SETAPPNAME() throws HDKException {
        try {
            return Class.forName(CLASS_NAME_HTCWRAPPACKAGEMANAGER).getMethod(METHOD_NAME_SETAPPNAME, new Class[]{PackageManager.class, String.class, String.class});
        } catch (ClassNotFoundException e) {
            throw new HDKException("com.htc.wrap.android.content.pm.HtcWrapPackageManager ClassNotFound");
        } catch (NoSuchMethodException e) {
            throw new HDKException("setAppName MethodNotFound");
        }
    }
}
