/*
 * Stores the provisioning UI's goal and origin as enum names in a private shared-preferences file.
 * Each setter and touch() also writes a last-active timestamp, which isRecent compares against a
 * six-hour window. Getters read the file on every call, and a missing or unrecognized stored name
 * yields NONE. The application context is used, so every instance reads and writes the same file.
 */
package com.htc.backup.provisioning;

import android.content.Context;
import android.content.SharedPreferences;

public class ProvisioningStatus {

    private static final String PROVISIONING_PREFS = "provisioning_ui";

    private static final String PREF_LAST_ACTIVE = "last_active";

    private static final String PREF_ORIGIN = "origin";
    private static final String PREF_GOAL = "goal";

    private SharedPreferences ui_prefs;
    private Context context;

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private final static int KEEP_ALIVE = 6 * 60 * 60 * 1000; // six hours

    public ProvisioningStatus(Context context) {
        this.context = context.getApplicationContext();
        this.ui_prefs = this.context.getSharedPreferences(PROVISIONING_PREFS, Context.MODE_PRIVATE);
    }

    private void touch(SharedPreferences.Editor editor) {
        editor.putLong(PREF_LAST_ACTIVE, System.currentTimeMillis());
    }

    /**
     * Also removes the timestamp, so isRecent returns false afterwards.
     */
    public void clear() {
        ui_prefs.edit().clear().commit();
    }
    
    public Goal getGoal() {
        Goal goal;
        // The catch covers a stored name that no longer matches a constant, because valueOf throws
        // for unknown names.
        try { goal = Goal.valueOf( ui_prefs.getString( PREF_GOAL, Goal.NONE.toString() )); }
        catch (Exception e) { goal = Goal.NONE; }
        return goal;
    }
    
    public Origin getOrigin() {
        Origin origin;
        try { origin = Origin.valueOf( ui_prefs.getString( PREF_ORIGIN, Origin.NONE.toString() )); }
        catch (Exception any) { origin = Origin.NONE; }
        return origin;
    }

    public boolean goalIs(Goal goal) {
        return getGoal() == goal;
    }

    public boolean isRecent() {
        long last_active = ui_prefs.getLong(PREF_LAST_ACTIVE, 0);
        // When nothing was ever stored, last_active is 0, so the elapsed time is the whole clock
        // value and the result is false.
        return System.currentTimeMillis() - last_active < KEEP_ALIVE;
    }

    public boolean originIs(Origin origin) {
        return getOrigin() == origin;
    }

    /**
     * Null is stored as NONE. The method returns this so calls can chain, as in
     * setGoal(g).setOrigin(o); commit writes synchronously.
     */
    public ProvisioningStatus setGoal(Goal goal) {
        if (goal == null) goal = Goal.NONE;
        SharedPreferences.Editor editor = ui_prefs.edit().putString(PREF_GOAL, goal.toString());
        touch(editor);
        editor.commit();
        return this;
    }

    public ProvisioningStatus setOrigin(Origin origin) {
        if (origin == null) origin = Origin.NONE;
        SharedPreferences.Editor editor = ui_prefs.edit().putString(PREF_ORIGIN, origin.toString());
        touch(editor);
        editor.commit();
        return this;
    }

    @Override
    public String toString() {
        return "ProvisioningStatus[" +
               "Origin: " + getOrigin() + ", " +
                "Goal: " + getGoal() + "]";
    }

    /**
     * Refreshes only the timestamp, extending isRecent by another six hours without changing goal
     * or origin.
     */
    public void touch() {
        SharedPreferences.Editor editor = ui_prefs.edit();
        touch(editor);
        editor.commit();
    }

    /**
     * Goal of the current provisioning flow.
     */
    public enum Goal {
        NONE,
        SETUP,
        SCHEDULE,
        BACKUP,
        RESTORE,
        FINISHOPTIN
    }

    /**
     * Trigger / Origin of the first activity.
     */
    public enum Origin {
        NONE,
        LAUNCHER,
        OOBE,
        SETTINGS,
        CONTEXTUAL,
        FINISHOPTIN,
    }

}
