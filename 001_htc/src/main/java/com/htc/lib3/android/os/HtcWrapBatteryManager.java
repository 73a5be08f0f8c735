package com.htc.lib3.android.os;

import com.htc.lib0.HDKLib0Util;
import com.htc.lib0.HDKLib0Util.HDKException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * HDK Wrapped class for BatteryManager related information. <br>
 *
 * Constants are read by reflection from {@code android.os.BatteryManager} and
 * {@code com.htc.content.Intents}; BatteryStats methods are invoked by reflection
 * on the given battery stats object.
 */
public class HtcWrapBatteryManager {
    private static final String BATTERY_MANAGER = "android.os.BatteryManager";
    private static final String BATTERY_INTENTS = "com.htc.content.Intents";

    private Object mBatteryStatsImpl = null;

    /**
     * Each of these stays null when its lookup in init() is skipped or fails. Every getter checks
     * for null and throws HDKException, so a missing constant surfaces at the call, not when the
     * class loads.
     */
    private static Field sEXTRA_OVERLOAD = null;
    private static Field sEXTRA_USB_OVERHEAT = null;
    private static Field sEXTRA_SUPPORT_EXTENSION = null;
    private static Field sEXTRA_POWER_JACKET_EXIST = null;
    private static Field sEXTRA_POWER_JACKET_STATUS = null;
    private static Field sEXTRA_POWER_JACKET_LEVEL = null;
    private static Field sEXTRA_PLUGIN_STATUS = null;
    private static Field sEXTRA_UNSUPPORT_CHARGER = null;

    private static Field sBATTERY_POWER_JACKET_EXIST = null;
    private static Field sBATTERY_POWER_JACKET_NOT_EXIST = null;
    private static Field sBATTERY_POWER_JACKET_STATUS_NOT_CHARGING = null;
    private static Field sBATTERY_POWER_JACKET_STATUS_CHARGING = null;
    private static Field sBATTERY_POWER_JACKET_STATUS_CHARGING_FULL = null;

    private static Field sACTION_BATTERY_WARNING_INFO = null;
    private static Field sACTION_BATTERY_CHANGE_NOTIFICATION = null;
    private static Field sACTION_BATTERY_CHANGE_PARTIAL = null;
    private static Field sACTION_POWER_JACKET_CHANGED = null;
    private static Field sEXTRA_KEY_BATTERY_CHARGING_OVER_VOLTAGE = null;
    private static Field sACTION_BATTERY_OVERHEATING = null;
    private static Field sEXTRA_KEY_BATTERY_OVERHEAT_EVENT = null;
    private static Field sACTION_CPU_OVERHEAT = null;
    private static Field sEXTRA_KEY_CPU_OVERHEAT_EVENT = null;

    /**
     * These are filled lazily on first use from the runtime class of the first battery stats
     * object seen, then shared by every instance of this wrapper.
     */
    private static Method sMethod_getStartHistoryTime = null;
    private static Method sMethod_getLastHistoryRecordTime = null;
    private static Method sMethod_getDisplayTurnedOnTime = null;

    private static Class sHtcBatteryManager = null;
    private static Class sHtcBatteryIntents = null;

    static {
        // Static initializers run in source order, so this call must stay below the field
        // declarations above. If it were moved above them, their "= null" initializers would run
        // afterwards and wipe out every value init() stored.
        init();
    }

    /**
     * Looks up each constant once. The lookups run in sequence inside one try, so the first
     * missing class or field ends init() and leaves that field and every one after it null, even
     * those that exist. The order of the lines therefore decides which constants survive on a
     * platform that lacks some of them, and a lookup added early in the list can hide all later
     * ones.
     */
    private static void init() {
        try {
            // With a base version of zero or below nothing is looked up, and every static getter
            // throws HDKException.
            if (HDKLib0Util.getHDKBaseVersion() > 0.0f) {
                sHtcBatteryManager = Class.forName(BATTERY_MANAGER);
                // The Intents class is loaded before any field lookup, so if it is absent none of
                // the BatteryManager constants are set either.
                sHtcBatteryIntents = Class.forName(BATTERY_INTENTS);
                // getDeclaredField finds only fields declared on that class itself, not inherited
                // ones, whatever their access modifier.
                sEXTRA_OVERLOAD = sHtcBatteryManager.getDeclaredField("EXTRA_OVERLOAD");
                sEXTRA_USB_OVERHEAT = sHtcBatteryManager.getDeclaredField("EXTRA_USB_OVERHEAT");
                sEXTRA_SUPPORT_EXTENSION = sHtcBatteryManager.getDeclaredField("EXTRA_SUPPORT_EXTENSION");
                sEXTRA_POWER_JACKET_EXIST = sHtcBatteryManager.getDeclaredField("EXTRA_POWER_JACKET_EXIST");
                sEXTRA_POWER_JACKET_STATUS = sHtcBatteryManager.getDeclaredField("EXTRA_POWER_JACKET_STATUS");
                sEXTRA_POWER_JACKET_LEVEL = sHtcBatteryManager.getDeclaredField("EXTRA_POWER_JACKET_LEVEL");
                sEXTRA_PLUGIN_STATUS = sHtcBatteryManager.getDeclaredField("EXTRA_PLUGIN_STATUS");
                sEXTRA_UNSUPPORT_CHARGER = sHtcBatteryManager.getDeclaredField("EXTRA_UNSUPPORT_CHARGER");
                sBATTERY_POWER_JACKET_EXIST = sHtcBatteryManager.getDeclaredField("BATTERY_POWER_JACKET_EXIST");
                sBATTERY_POWER_JACKET_NOT_EXIST = sHtcBatteryManager.getDeclaredField("BATTERY_POWER_JACKET_NOT_EXIST");
                sBATTERY_POWER_JACKET_STATUS_NOT_CHARGING = sHtcBatteryManager.getDeclaredField("BATTERY_POWER_JACKET_STATUS_NOT_CHARGING");
                sBATTERY_POWER_JACKET_STATUS_CHARGING = sHtcBatteryManager.getDeclaredField("BATTERY_POWER_JACKET_STATUS_CHARGING");
                sBATTERY_POWER_JACKET_STATUS_CHARGING_FULL = sHtcBatteryManager.getDeclaredField("BATTERY_POWER_JACKET_STATUS_CHARGING_FULL");
                sACTION_BATTERY_WARNING_INFO = sHtcBatteryIntents.getDeclaredField("ACTION_BATTERY_WARNING_INFO");
                sACTION_BATTERY_CHANGE_NOTIFICATION = sHtcBatteryIntents.getDeclaredField("ACTION_BATTERY_CHANGE_NOTIFICATION");
                sACTION_BATTERY_CHANGE_PARTIAL = sHtcBatteryIntents.getDeclaredField("ACTION_BATTERY_CHANGE_PARTIAL");
                sACTION_POWER_JACKET_CHANGED = sHtcBatteryIntents.getDeclaredField("ACTION_POWER_JACKET_CHANGED");
                sEXTRA_KEY_BATTERY_CHARGING_OVER_VOLTAGE = sHtcBatteryIntents.getDeclaredField("EXTRA_KEY_BATTERY_CHARGING_OVER_VOLTAGE");
                sACTION_BATTERY_OVERHEATING = sHtcBatteryIntents.getDeclaredField("ACTION_BATTERY_OVERHEATING");
                sEXTRA_KEY_BATTERY_OVERHEAT_EVENT = sHtcBatteryIntents.getDeclaredField("EXTRA_KEY_BATTERY_OVERHEAT_EVENT");
                sACTION_CPU_OVERHEAT = sHtcBatteryIntents.getDeclaredField("ACTION_CPU_OVERHEAT");
                sEXTRA_KEY_CPU_OVERHEAT_EVENT = sHtcBatteryIntents.getDeclaredField("EXTRA_KEY_CPU_OVERHEAT_EVENT");
            }
        } catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Construction method. <br>
     * <br>
     * Class: {@code HtcWrapBatteryManager}
     *
     * @hide
     */
    public HtcWrapBatteryManager() {
    }

    /**
     * Construction method with parameter. <br>
     * <br>
     * Class: {@code HtcWrapBatteryManager}
     *
     * @param batteryStatsImpl the battery stats object used by the history time methods.
     * @hide
     */
    public HtcWrapBatteryManager(Object batteryStatsImpl) {
        // May be null. In that case getStartHistoryTime and getLastHistoryRecordTime always throw
        // HDKException. getDisplayTurnedOnTime takes its own object and never reads this one.
        mBatteryStatsImpl = batteryStatsImpl;
    }

    /**
     * Constant value {@code EXTRA_KEY_BATTERY_CHARGING_OVER_VOLTAGE} of {@code com.htc.content.Intents}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_BATTERY_CHARGING_OVER_VOLTAGE() throws HDKException {
        // The field can only be non-null if init() got past loading its class, and both must be
        // set before the read below is attempted.
        if ((sEXTRA_KEY_BATTERY_CHARGING_OVER_VOLTAGE == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            // The field is static, so Field.get ignores its argument, and the Class object passed
            // here only fills the parameter. If the field's value is not a String, this cast
            // throws ClassCastException, which is not turned into HDKException.
            return (String)sEXTRA_KEY_BATTERY_CHARGING_OVER_VOLTAGE.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            // Field.get throws IllegalAccessException when the field is not accessible from here,
            // since setAccessible is never called on it.
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_KEY_BATTERY_OVERHEAT_EVENT} of {@code com.htc.content.Intents}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_BATTERY_OVERHEAT_EVENT() throws HDKException {
        if ((sEXTRA_KEY_BATTERY_OVERHEAT_EVENT == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_KEY_BATTERY_OVERHEAT_EVENT.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_KEY_CPU_OVERHEAT_EVENT} of {@code com.htc.content.Intents}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_CPU_OVERHEAT_EVENT() throws HDKException {
        if ((sEXTRA_KEY_CPU_OVERHEAT_EVENT == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_KEY_CPU_OVERHEAT_EVENT.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_OVERLOAD} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_OVERLOAD() throws HDKException {
        // Same pattern as the Intents getters: class and field must both have been set by init(),
        // otherwise an HDKException without a message is thrown.
        if ((sEXTRA_OVERLOAD == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_OVERLOAD.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_PLUGIN_STATUS} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_PLUGIN_STATUS() throws HDKException {
        if ((sEXTRA_PLUGIN_STATUS == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_PLUGIN_STATUS.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_POWER_JACKET_EXIST} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_POWER_JACKET_EXIST() throws HDKException {
        if ((sEXTRA_POWER_JACKET_EXIST == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_POWER_JACKET_EXIST.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_POWER_JACKET_LEVEL} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String
     * @hide
     */
    public static String KEY_EXTRA_POWER_JACKET_LEVEL() throws HDKException {
        if ((sEXTRA_POWER_JACKET_LEVEL == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_POWER_JACKET_LEVEL.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_POWER_JACKET_STATUS} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String
     * @hide
     */
    public static String KEY_EXTRA_POWER_JACKET_STATUS() throws HDKException {
        if ((sEXTRA_POWER_JACKET_STATUS == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_POWER_JACKET_STATUS.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_SUPPORT_EXTENSION} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_SUPPORT_EXTENSION() throws HDKException {
        if ((sEXTRA_SUPPORT_EXTENSION == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_SUPPORT_EXTENSION.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_UNSUPPORT_CHARGER} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_UNSUPPORT_CHARGER() throws HDKException {
        if ((sEXTRA_UNSUPPORT_CHARGER == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_UNSUPPORT_CHARGER.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code EXTRA_USB_OVERHEAT} of {@code android.os.BatteryManager}. <br>
     *
     * @return the value, which is a String.
     * @hide
     */
    public static String KEY_EXTRA_USB_OVERHEAT() throws HDKException {
        if ((sEXTRA_USB_OVERHEAT == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return (String)sEXTRA_USB_OVERHEAT.get(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Intent action {@code ACTION_BATTERY_CHANGE_NOTIFICATION} of {@code com.htc.content.Intents}. <br>
     *
     * @return the action, which is a String.
     * @hide
     */
    public static String INTENT_ACTION_BATTERY_CHANGE_NOTIFICATION() throws HDKException {
        if ((sACTION_BATTERY_CHANGE_NOTIFICATION == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sACTION_BATTERY_CHANGE_NOTIFICATION.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Intent action {@code ACTION_BATTERY_CHANGE_PARTIAL} of {@code com.htc.content.Intents}. <br>
     *
     * @return the action, which is a String.
     * @hide
     */
    public static String INTENT_ACTION_BATTERY_CHANGE_PARTIAL() throws HDKException {
        if ((sACTION_BATTERY_CHANGE_PARTIAL == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sACTION_BATTERY_CHANGE_PARTIAL.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Intent action {@code ACTION_BATTERY_OVERHEATING} of {@code com.htc.content.Intents}. <br>
     *
     * @return the action, which is a String.
     * @hide
     */
    public static String INTENT_ACTION_BATTERY_OVERHEATING() throws HDKException {
        if ((sACTION_BATTERY_OVERHEATING == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sACTION_BATTERY_OVERHEATING.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Intent action {@code ACTION_BATTERY_WARNING_INFO} of {@code com.htc.content.Intents}. <br>
     *
     * @return the action, which is a String.
     * @hide
     */
    public static String INTENT_ACTION_BATTERY_WARNING_INFO() throws HDKException {
        if ((sACTION_BATTERY_WARNING_INFO == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sACTION_BATTERY_WARNING_INFO.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Intent action {@code ACTION_CPU_OVERHEAT} of {@code com.htc.content.Intents}. <br>
     *
     * @return the action, which is a String.
     * @hide
     */
    public static String INTENT_ACTION_CPU_OVERHEAT() throws HDKException {
        if ((sACTION_CPU_OVERHEAT == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sACTION_CPU_OVERHEAT.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Intent action {@code ACTION_POWER_JACKET_CHANGED} of {@code com.htc.content.Intents}. <br>
     *
     * @return the action, which is a String.
     * @hide
     */
    public static String INTENT_ACTION_POWER_JACKET_CHANGED() throws HDKException {
        if ((sACTION_POWER_JACKET_CHANGED == null) || (sHtcBatteryIntents == null)) {
            throw new HDKException();
        }

        try {
            return (String)sACTION_POWER_JACKET_CHANGED.get(sHtcBatteryIntents);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code BATTERY_POWER_JACKET_EXIST} of {@code android.os.BatteryManager}. <br>
     *
     * @return the boolean value.
     * @hide
     */
    public static boolean VALUE_BATTERY_POWER_JACKET_EXIST() throws HDKException {
        if ((sBATTERY_POWER_JACKET_EXIST == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            // getBoolean accepts only a boolean field. Any other field type throws
            // IllegalArgumentException, which is reported here as HDKException.
            return sBATTERY_POWER_JACKET_EXIST.getBoolean(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code BATTERY_POWER_JACKET_NOT_EXIST} of {@code android.os.BatteryManager}. <br>
     *
     * @return the boolean value.
     * @hide
     */
    public static boolean VALUE_BATTERY_POWER_JACKET_NOT_EXIST() throws HDKException {
        if ((sBATTERY_POWER_JACKET_NOT_EXIST == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return sBATTERY_POWER_JACKET_NOT_EXIST.getBoolean(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code BATTERY_POWER_JACKET_STATUS_CHARGING} of {@code android.os.BatteryManager}. <br>
     *
     * @return the integer value.
     * @hide
     */
    public static int VALUE_BATTERY_POWER_JACKET_STATUS_CHARGING() throws HDKException {
        if ((sBATTERY_POWER_JACKET_STATUS_CHARGING == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            // getInt accepts an int field and, by widening, a byte, short or char field. A long,
            // float, double or boolean field throws IllegalArgumentException, which is reported as
            // HDKException.
            return sBATTERY_POWER_JACKET_STATUS_CHARGING.getInt(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code BATTERY_POWER_JACKET_STATUS_CHARGING_FULL} of {@code android.os.BatteryManager}. <br>
     *
     * @return the integer value.
     * @hide
     */
    public static int VALUE_BATTERY_POWER_JACKET_STATUS_CHARGING_FULL() throws HDKException {
        if ((sBATTERY_POWER_JACKET_STATUS_CHARGING_FULL == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return sBATTERY_POWER_JACKET_STATUS_CHARGING_FULL.getInt(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Constant value {@code BATTERY_POWER_JACKET_STATUS_NOT_CHARGING} of {@code android.os.BatteryManager}. <br>
     *
     * @return the integer value.
     * @hide
     */
    public static int VALUE_BATTERY_POWER_JACKET_STATUS_NOT_CHARGING() throws HDKException {
        if ((sBATTERY_POWER_JACKET_STATUS_NOT_CHARGING == null) || (sHtcBatteryManager == null)) {
            throw new HDKException();
        }

        try {
            return sBATTERY_POWER_JACKET_STATUS_NOT_CHARGING.getInt(sHtcBatteryManager);
        } catch (IllegalAccessException iae) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        }
    }

    /**
     * Invokes {@code getStartHistoryTime(int)} on the battery stats object given to the constructor.
     *
     * @param which the stats type passed through to the invoked method
     * @return the start history time
     * @throws HDKException if there is no battery stats object or the invocation fails
     * @hide
     */
    public long getStartHistoryTime(int which) throws HDKException {
        // Only instances built with the one-argument constructor and a non-null object get past
        // this check.
        if (mBatteryStatsImpl == null) {
            throw new HDKException();
        }

        try {
            // The lookup uses this instance's runtime class and is kept in a static field, so
            // later instances reuse it. If a later instance holds an object of an unrelated class,
            // invoke throws IllegalArgumentException, which is reported as HDKException. Two
            // threads making the first call together may both look up and both store.
            if (sMethod_getStartHistoryTime == null) {
                // getMethod finds only public methods, inherited ones included. A missing or
                // non-public method ends in NoSuchMethodException, which is reported as an
                // HDKException without a message.
                sMethod_getStartHistoryTime = mBatteryStatsImpl.getClass().getMethod("getStartHistoryTime", new Class[] {
                        int.class
                });
            }

            // The int argument is boxed to Integer here and unboxed by invoke to match the int
            // parameter. A primitive long result comes back boxed as Long and is unboxed on
            // return. If the method returns a Long object that is null, unboxing throws
            // NullPointerException, which is not caught.
            return (Long) sMethod_getStartHistoryTime.invoke(mBatteryStatsImpl, new Object[] {
                    which
            });
        } catch (IllegalAccessException laex) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException itex) {
            throw new HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException nsmex) {
            throw new HDKException();
        }
    }

    /**
     * Invokes {@code getLastHistoryRecordTime()} on the battery stats object given to the constructor.
     *
     * @return the last history record time
     * @throws HDKException if there is no battery stats object or the invocation fails
     * @hide
     */
    public long getLastHistoryRecordTime() throws HDKException {
        if (mBatteryStatsImpl == null) {
            throw new HDKException();
        }

        try {
            if (sMethod_getLastHistoryRecordTime == null) {
                // Cached the same way as in getStartHistoryTime. The empty Class array selects the
                // overload that takes no parameters.
                sMethod_getLastHistoryRecordTime = mBatteryStatsImpl.getClass().getMethod("getLastHistoryRecordTime", new Class[] {});
            }

            // The empty argument array must match the zero parameters of the cached Method, or
            // invoke throws IllegalArgumentException.
            return (Long) sMethod_getLastHistoryRecordTime.invoke(mBatteryStatsImpl, new Object[] { });
        } catch (IllegalAccessException laex) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException itex) {
            throw new HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException nsmex) {
            throw new HDKException();
        }
    }

    /**
     * Invokes {@code getDisplayTurnedOnTime(long, int)} on the given battery stats object.
     *
     * @param batteryStatsImpl     the battery stats object to invoke the method on
     * @param elapsedRealtimeUs    passed through to the invoked method
     * @param which                passed through to the invoked method
     * @return the display turned on time
     * @throws HDKException if {@code batteryStatsImpl} is null or the invocation fails
     * @hide
     */
    public long getDisplayTurnedOnTime(Object batteryStatsImpl, long elapsedRealtimeUs, int which) throws HDKException {
        // Checks the argument, not the stored object, so this method also works on an instance
        // made with the no-argument constructor.
        if (batteryStatsImpl == null) {
            throw new HDKException();
        }

        try {
            if (sMethod_getDisplayTurnedOnTime == null) {
                // Cached on first success from this argument's class. Later calls with an object
                // of another class still reuse that Method, and invoke then rejects the object
                // with IllegalArgumentException.
                sMethod_getDisplayTurnedOnTime = batteryStatsImpl.getClass().getMethod("getDisplayTurnedOnTime", new Class[] {
                        long.class, int.class
                });
            }

            // Both arguments are boxed to Long and Integer here and unboxed by invoke to match the
            // (long, int) signature. Swapping their order makes invoke throw
            // IllegalArgumentException.
            return (Long) sMethod_getDisplayTurnedOnTime.invoke(batteryStatsImpl, new Object[] {
                    elapsedRealtimeUs, which
            });
        } catch (IllegalAccessException laex) {
            throw new HDKException("Method Invoke failed with IllegalAccessException");
        } catch (IllegalArgumentException iaex) {
            throw new HDKException("Method Invoke failed with IllegalArgumentException");
        } catch (InvocationTargetException itex) {
            throw new HDKException("Method Invoke failed with InvocationTargetException");
        } catch (NoSuchMethodException nsmex) {
            throw new HDKException();
        }
    }
}
