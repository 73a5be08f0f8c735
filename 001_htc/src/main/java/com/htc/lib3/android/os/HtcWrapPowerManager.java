/*
 * Wraps the device power service and the android.os.PowerManager class so callers can reach extra
 * power features through reflection. A static initializer loads the PowerManager class, but only
 * when the HDK base version is above zero. The constructor stores the power service object from a
 * Context, and both values live in static fields shared by every instance. The screen-delay,
 * brightness and screen-state methods each look up a method by name on the service's class once,
 * cache it, invoke it, and turn each reflection failure into HDKException. getString maps a
 * FieldName constant to a static PowerManager field, with built-in fallback strings for some
 * names, while informEndCall reaches the binder interface of the "power" service instead of the
 * stored object.
 */
package com.htc.lib3.android.os;

import android.content.Context;
import android.os.IBinder;

import com.htc.lib0.HDKLib0Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *<p>
 * This class provides access to the HTC android.os.PowerManager add-on features. The functionality here can be thought
 * of as an extension to @link{android.os.PowerManager}.
 *</p>
 *
 * When using this class:<br>
 *     1. Java reflection is used to access the fields/methods.<br>
 *     2. Results of reflected calls are cast to the expected type, e.g. (Integer)Method.invoke().<br>
 *
* @see @link{android.os.PowerManager}
 */
public class HtcWrapPowerManager {
    //-------------------------------------------------------------------------------------------------------------------
    private static Class sHtcPM  = null;     //map to HtcPM
    /**
     * Static, so each constructor call replaces the service object for every instance, and the
     * instance methods that invoke cached Methods all act on whichever object was stored last.
     */
    private static Object htcPowerManager = null;
    //-------------------------------------------------------------------------------------------------------------------

    // Names of the PowerManager fields that can be read through getString.
    private static final String sINTENT_SCREEN_ON;
    private static final String sINTENT_SCREEN_OFF;
    private static final String sSCREEN_OFF_REASON;
    private static final String sINTENT_HTC_POWERSAVER_ON;
    private static final String sINTENT_HTC_POWERSAVER_OFF;
    private static final String sINTENT_AUTOMODE_ON;
    private static final String sINTENT_AUTOMODE_OFF;
    private static final String sINTENT_EXTREME_AUTOMODE_ON;
    private static final String sINTENT_EXTREME_AUTOMODE_OFF;
    private static final String sACTION_HTC_SCREEN_STATUS;
    private static final String sEXTRA_SCREEN_STATUS;
    private static final String sINTENT_BRIGHTER_ONLY_ON;
    private static final String sINTENT_BRIGHTER_ONLY_OFF;
    private static final String sINTENT_AUDIO_STREAMING_MODE_CHANGE;
    private static final String sEXTRA_ENTERING_SCREEN_BRIGHTNESS;
    private static final String sEXTRA_BACKLIGHT_DELAY;
    private static final String sEXTRA_AUDIO_STREAMING_MODE;
    private static final String sEXTRA_AUDIO_STREAMING_UID;
    private static final String sINTENT_MIRROR_LINK_MODE_ALIVE;
    private static final String sINTENT_MIRROR_LINK_MODE;
    private static final String sEXTRA_MIRROR_LINK_CONNECTED;
    private static final String sINTENT_MIRROR_DISPLAY_STATE_CHANGED;
    private static final String sEXTRA_MIRROR_DISPLAY_STATUS;

    // Cached Methods Object.
    private static Method sMethod_isActualScreenOn = null;
    /**
     * Each cached Method is resolved on first use from the class of the object it is first invoked
     * on, and is reused for the rest of the process.
     */
    private static Method sMethod_customizeScreenDelay_Once = null;
    private static Method sMethod_customizeScreenDelay_Always = null;
    private static Method sMethod_customizeScreenDelay_System = null;
    private static Method sMethod_informEndCall = null;
    private static Method sMethod_fetchCurrentBrightnessValue = null;

    /**
     * Fully qualified name loaded by init and searched by getFieldValue for declared static
     * fields.
     */
    private static final String POWER_MANAGER ="android.os.PowerManager";


    /**
     * Property of HtcWrapPowerManager
     * <p>
     * This constructor obtains the power service from the given context through getSystemService.
     *</p>
     * @param context The application context.
     */
    public HtcWrapPowerManager(Context context) {
        // Must run before customizeScreenDelay_*, fetchCurrentBrightnessValue or isActualScreenOn,
        // which call getClass() on this object.
        htcPowerManager = context.getSystemService(Context.POWER_SERVICE);
    }

    static {
        // Runs before the string assignments below, so sHtcPM is already set or left null by the
        // time any instance exists.
        init();
        sINTENT_SCREEN_ON ="INTENT_ACTUAL_SCREEN_ON";
        sINTENT_SCREEN_OFF="INTENT_ACTUAL_SCREEN_OFF";
        sSCREEN_OFF_REASON="SCREEN_OFF_REASON";
        sINTENT_HTC_POWERSAVER_ON="INTENT_HTC_POWERSAVER_ON";
        sINTENT_HTC_POWERSAVER_OFF="INTENT_HTC_POWERSAVER_OFF";
        sINTENT_AUTOMODE_ON="INTENT_AUTOMODE_ON";
        sINTENT_AUTOMODE_OFF="INTENT_AUTOMODE_OFF";
        sINTENT_EXTREME_AUTOMODE_ON="INTENT_EXTREME_AUTOMODE_ON";
        sINTENT_EXTREME_AUTOMODE_OFF="INTENT_EXTREME_AUTOMODE_OFF";
        sACTION_HTC_SCREEN_STATUS="ACTION_HTC_SCREEN_STATUS";
        sEXTRA_SCREEN_STATUS="EXTRA_SCREEN_STATUS";
        sINTENT_BRIGHTER_ONLY_ON="INTENT_BRIGHTER_ONLY_ON";
        sINTENT_BRIGHTER_ONLY_OFF="INTENT_BRIGHTER_ONLY_OFF";
        sINTENT_AUDIO_STREAMING_MODE_CHANGE="INTENT_AUDIO_STREAMING_MODE_CHANGE";
        sEXTRA_ENTERING_SCREEN_BRIGHTNESS="EXTRA_ENTERING_SCREEN_BRIGHTNESS";
        sEXTRA_BACKLIGHT_DELAY="EXTRA_BACKLIGHT_DELAY";
        sEXTRA_AUDIO_STREAMING_MODE="EXTRA_AUDIO_STREAMING_MODE";
        sEXTRA_AUDIO_STREAMING_UID="EXTRA_AUDIO_STREAMING_UID";
        sINTENT_MIRROR_LINK_MODE_ALIVE="INTENT_MIRROR_LINK_MODE_ALIVE";
        sINTENT_MIRROR_LINK_MODE="INTENT_MIRROR_LINK_MODE";
        sEXTRA_MIRROR_LINK_CONNECTED="EXTRA_MIRROR_LINK_CONNECTED";
        sINTENT_MIRROR_DISPLAY_STATE_CHANGED="INTENT_MIRROR_DISPLAY_STATE_CHANGED";
        sEXTRA_MIRROR_DISPLAY_STATUS="EXTRA_MIRROR_DISPLAY_STATUS";
    }

    //******************General***************************************************************************************

    private static void init()
    {
        try
        {
            // When the base version is zero or lower, sHtcPM stays null and every later
            // getFieldValue call throws HDKException at its first check.
            if (HDKLib0Util.getHDKBaseVersion() > 0)
            {
                sHtcPM = Class.forName(POWER_MANAGER);
            }
        } catch (ClassNotFoundException e) {
            // A missing class is only printed here, leaving sHtcPM null rather than stopping class
            // initialization.
            e.printStackTrace();
        }

        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    public void customizeScreenDelay_Always(int paramInt, boolean paramBoolean) throws HDKLib0Util.HDKException {
        // The int and boolean are autoboxed, and Method.invoke unboxes them to match the int.class
        // and boolean.class parameter types used in the lookup.
        Object[] args = { paramInt, paramBoolean};
        try {
            // The lookup happens only on the first call; later calls reuse the cached Method and
            // skip getMethod entirely.
            if(sMethod_customizeScreenDelay_Always==null)
                sMethod_customizeScreenDelay_Always = htcPowerManager.getClass().getMethod("customizeScreenDelay_Always", int.class, boolean.class);

            // Reflection failures below become HDKException with a message naming only the
            // exception type; an exception thrown inside the target method arrives as
            // InvocationTargetException.
            sMethod_customizeScreenDelay_Always.invoke(htcPowerManager, args);
        } catch (IllegalAccessException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            // A service class without this public method yields HDKException with no message, and
            // the cache stays null so the next call repeats the lookup.
            throw new HDKLib0Util.HDKException();
        }
    }

    /**
     * Follows the same lookup, cache and invoke steps as customizeScreenDelay_Always, differing
     * only in the method name passed to getMethod.
     */
    public void customizeScreenDelay_Once(int paramInt, boolean paramBoolean) throws HDKLib0Util.HDKException {
        Object[] args = { paramInt, paramBoolean};
        try {
            if(sMethod_customizeScreenDelay_Once==null)
                sMethod_customizeScreenDelay_Once = htcPowerManager.getClass().getMethod("customizeScreenDelay_Once", int.class, boolean.class);

            sMethod_customizeScreenDelay_Once.invoke(htcPowerManager, args);
        } catch (IllegalAccessException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HDKLib0Util.HDKException();
        }
    }

    /**
     * Same pattern again, bound to the method named customizeScreenDelay_System with the same int
     * and boolean parameter types.
     */
    public void customizeScreenDelay_System(int paramInt, boolean paramBoolean) throws HDKLib0Util.HDKException {
        Object[] args = { paramInt, paramBoolean};
        try {
            if(sMethod_customizeScreenDelay_System==null)
                sMethod_customizeScreenDelay_System = htcPowerManager.getClass().getMethod("customizeScreenDelay_System", int.class, boolean.class);

            sMethod_customizeScreenDelay_System.invoke(htcPowerManager, args);
        } catch (IllegalAccessException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HDKLib0Util.HDKException();
        }
    }

    /**
     * Invokes the no-argument method on the stored service and unboxes its result, with the same
     * exception mapping as the setters above.
     */
    public int fetchCurrentBrightnessValue()throws HDKLib0Util.HDKException
    {
        Object brightness = null;
        try {
            if(sMethod_fetchCurrentBrightnessValue==null)
                sMethod_fetchCurrentBrightnessValue = htcPowerManager.getClass().getMethod("fetchCurrentBrightnessValue");
            brightness = sMethod_fetchCurrentBrightnessValue.invoke(htcPowerManager);
        } catch (IllegalAccessException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HDKLib0Util.HDKException();
        }
        // The invoke result is cast to Integer before unboxing, so a non-Integer result raises
        // ClassCastException rather than HDKException.
        return ((Integer)brightness).intValue();
    }

    /**
     * Returns the value of a static PowerManager field named by fieldName, or a built-in
     * string when that field does not exist. Null class, null constant or null field name all
     * throw HDKException before any lookup.
     */
    protected Object getFieldValue(FieldName fieldName) throws HDKLib0Util.HDKException
    {
        Field field=null;
        Object object= null;
        String name = null;
        String fallbackValue =null;
        // Checked first because init leaves the class null when the HDK base version is not above
        // zero.
        if (sHtcPM ==null) {
            throw new HDKLib0Util.HDKException("get Class HtcWrapPowermanager==null");
        }

        if (fieldName == null) {
            throw new HDKLib0Util.HDKException("fieldName is null");
        }

        // The lookup uses the enum's stored field name, not name(), so INTENT_SCREEN_ON searches
        // for a field called INTENT_ACTUAL_SCREEN_ON.
        name = fieldName.getFieldName();
        if (name == null) {
            throw new HDKLib0Util.HDKException("tempString is null");
        }

        try {
            // getDeclaredField sees only fields declared directly on PowerManager, not ones
            // inherited from a superclass.
            field = sHtcPM.getDeclaredField (fieldName.getFieldName());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            // Fallback values for fields missing from the platform PowerManager
            if (name.equals("ACTION_HTC_SCREEN_STATUS")) {
                fallbackValue = "com.htc.intent.action.HTC_SCREEN_STATUS";
            }else  if (name.equals("EXTRA_SCREEN_STATUS")) {
                fallbackValue = "screen_status";
            } else if(name.equals("INTENT_BRIGHTER_ONLY_ON")) {
                fallbackValue = "com.htc.intent.action.CAMERA_BRIGHTER_ONLY_ON";
            } else if(name.equals("INTENT_BRIGHTER_ONLY_OFF")) {
                fallbackValue = "com.htc.intent.action.CAMERA_BRIGHTER_ONLY_OFF";
            } else if(name.equals("INTENT_AUDIO_STREAMING_MODE_CHANGE")) {
                fallbackValue = "com.htc.Audio.Streaming.ModeChange";
            } else if(name.equals("EXTRA_ENTERING_SCREEN_BRIGHTNESS")) {
                fallbackValue = "entering.screen.brightness";
            } else if(name.equals("EXTRA_BACKLIGHT_DELAY")) {
                fallbackValue = "backlight.delay";
            } else if(name.equals("EXTRA_AUDIO_STREAMING_MODE")) {
                fallbackValue = "audio_streaming_status";
            } else if(name.equals("EXTRA_AUDIO_STREAMING_UID")) {
                fallbackValue = "uid";
            } else if( name.equals("INTENT_MIRROR_LINK_MODE_ALIVE")) {
                fallbackValue = "com.htc.HTCMirrorLinkServer.CONNECTION_ALIVE";
            } else if( name.equals("INTENT_MIRROR_LINK_MODE")) {
                fallbackValue = "com.htc.HTCMirrorLinkServer.CONNECTION_STATE";
            } else if( name.equals("EXTRA_MIRROR_LINK_CONNECTED")) {
                fallbackValue = "IsConnected";
            } else if( name.equals("INTENT_MIRROR_DISPLAY_STATE_CHANGED")) {
                fallbackValue = "com.htc.MIRROR_DISPLAY_STATE_CHANGED";
            } else if( name.equals("EXTRA_MIRROR_DISPLAY_STATUS")) {
                fallbackValue = "mirror_display_status";
            }
        }
        // fallbackValue is non-null only when the field was missing and its name has a built-in fallback, so
        // a field that exists always wins over the fallback. A name that is both missing and
        // without a fallback ends in the exception below.
        if (fallbackValue == null) {
            // Example: INTENT_SCREEN_ON maps to INTENT_ACTUAL_SCREEN_ON, which has no fallback, so
            // a missing field ends here with the message "getDeclaredField
            // INTENT_ACTUAL_SCREEN_ON==null".
            if (field ==null) {
                throw new HDKLib0Util.HDKException("getDeclaredField "+fieldName.getFieldName()+"==null");
            }
            try {
                // A null receiver reads the field as static.
                object = field.get (null);
            } catch (IllegalAccessException e) {
                throw new HDKLib0Util.HDKException("get field object failed with IllegalAccessException");
            } catch (IllegalArgumentException e) {
                throw new HDKLib0Util.HDKException("get field object failed with IllegalArgumentException");
            }
        } else {
            // Example: if PowerManager declares no EXTRA_SCREEN_STATUS field, the method returns
            // "screen_status" without reading any field.
            object = fallbackValue;
        }
        return object;
    }

    public String getString(FieldName fieldName) throws HDKLib0Util.HDKException {
        // The cast assumes every listed field holds a String; a field of another type would raise
        // ClassCastException here.
        return (String) getFieldValue(fieldName);
    }

    public void informEndCall() throws HDKLib0Util.HDKException {
        Object iPowerManager=null;
        try {
            // ServiceManager is looked up by name at run time, and its static getService is
            // invoked with a null receiver below.
            Method iServiceManager_getService =  Class.forName("android.os.ServiceManager").getMethod("getService",String.class);
            IBinder iBinder = null;
            if(iServiceManager_getService!=null)
                iBinder = (IBinder)iServiceManager_getService.invoke(null,"power");

            // IPowerManager$Stub.asInterface turns the raw binder for "power" into the interface
            // object whose informEndCall is called.
            Class iPowerManagerStub=Class.forName("android.os.IPowerManager$Stub");
            if(iPowerManagerStub!=null && iBinder!=null)
                iPowerManager = iPowerManagerStub.getMethod("asInterface",IBinder.class).invoke(null,iBinder);

            // The cached Method comes from the first proxy's class, and later calls invoke it on a
            // fresh proxy of that class.
            if(sMethod_informEndCall==null)
                sMethod_informEndCall = iPowerManager.getClass().getMethod("informEndCall");

            // Unlike the other wrappers, this call does not touch htcPowerManager, so it does not
            // depend on the constructor having run.
            sMethod_informEndCall.invoke(iPowerManager);
        } catch (IllegalAccessException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HDKLib0Util.HDKException();
        } catch (ClassNotFoundException e) {
            throw new HDKLib0Util.HDKException();
        }
    }

    /**
     * Looks up and caches the no-argument method on the stored service, invokes it, and returns
     * its boolean result.
     */
    public boolean isActualScreenOn() throws HDKLib0Util.HDKException {
        Object screenOn = null;
        try {
            if(sMethod_isActualScreenOn==null)
                sMethod_isActualScreenOn = htcPowerManager.getClass().getMethod("isActualScreenOn");

            screenOn = sMethod_isActualScreenOn.invoke(htcPowerManager);
        } catch (IllegalAccessException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException e1) {
            throw new HDKLib0Util.HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException e) {
            throw new HDKLib0Util.HDKException();
        }
        // The result is cast to Boolean before unboxing, so a non-Boolean value raises
        // ClassCastException instead of HDKException.
        return ((Boolean)screenOn).booleanValue();
    }

    /**
     * <p>
     * Enumeration of the android.os.PowerManager fields that can be read through getString.
     * Each constant holds the name of the field it maps to.
     * </p>
     */
    public static enum FieldName {
        /**
         * Only INTENT_SCREEN_ON and INTENT_SCREEN_OFF carry field names that differ from their
         * constant names; every other constant repeats its own name.
         */
        INTENT_SCREEN_ON("INTENT_ACTUAL_SCREEN_ON"),
        INTENT_SCREEN_OFF("INTENT_ACTUAL_SCREEN_OFF"),
        SCREEN_OFF_REASON("SCREEN_OFF_REASON"),
        INTENT_HTC_POWERSAVER_ON("INTENT_HTC_POWERSAVER_ON"),
        INTENT_HTC_POWERSAVER_OFF("INTENT_HTC_POWERSAVER_OFF"),
        INTENT_AUTOMODE_ON("INTENT_AUTOMODE_ON"),
        INTENT_AUTOMODE_OFF("INTENT_AUTOMODE_OFF"),
        INTENT_EXTREME_AUTOMODE_ON("INTENT_EXTREME_AUTOMODE_ON"),
        INTENT_EXTREME_AUTOMODE_OFF("INTENT_EXTREME_AUTOMODE_OFF"),
        ACTION_HTC_SCREEN_STATUS("ACTION_HTC_SCREEN_STATUS"),
        EXTRA_SCREEN_STATUS("EXTRA_SCREEN_STATUS"),
        INTENT_BRIGHTER_ONLY_ON("INTENT_BRIGHTER_ONLY_ON"),
        INTENT_BRIGHTER_ONLY_OFF("INTENT_BRIGHTER_ONLY_OFF"),
        INTENT_AUDIO_STREAMING_MODE_CHANGE("INTENT_AUDIO_STREAMING_MODE_CHANGE"),
        EXTRA_ENTERING_SCREEN_BRIGHTNESS("EXTRA_ENTERING_SCREEN_BRIGHTNESS"),
        EXTRA_BACKLIGHT_DELAY("EXTRA_BACKLIGHT_DELAY"),
        EXTRA_AUDIO_STREAMING_MODE("EXTRA_AUDIO_STREAMING_MODE"),
        EXTRA_AUDIO_STREAMING_UID("EXTRA_AUDIO_STREAMING_UID"),
        INTENT_MIRROR_LINK_MODE_ALIVE("INTENT_MIRROR_LINK_MODE_ALIVE"),
        INTENT_MIRROR_LINK_MODE("INTENT_MIRROR_LINK_MODE"),
        EXTRA_MIRROR_LINK_CONNECTED("EXTRA_MIRROR_LINK_CONNECTED"),
        INTENT_MIRROR_DISPLAY_STATE_CHANGED("INTENT_MIRROR_DISPLAY_STATE_CHANGED"),
        EXTRA_MIRROR_DISPLAY_STATUS("EXTRA_MIRROR_DISPLAY_STATUS");

        /**
         * Read by getFieldValue both for the reflective lookup and for matching the fallback
         * table.
         */
        private String fieldName;

        /**
         * <p>
         * Creates the constant with the name of the PowerManager field it maps to.
         * </p>
         */
        FieldName(String name) {
            fieldName= name;
        }

        /**
         * <p>
         *  Obtains the field name as a string format.
         * </p>
         *
         * @return the name of the PowerManager field.
         */
        public String getFieldName() {
            return this.fieldName;
        }
    }
}
