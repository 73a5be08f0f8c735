package com.htc.backup.oobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Persists provisioning UI state (goal, origin, last-active time) in the private "provisioning_ui"
 * preferences. Every read goes to the preferences, so instances stay in step.
 */
public class ProvisioningStatus {
    private static final String PROVISIONING_PREFS = "provisioning_ui";
    private static final String PREF_GOAL = "goal";
    private static final String PREF_ORIGIN = "origin";
    private static final String PREF_LAST_ACTIVE = "last_active";

    /**
     * Six hours in milliseconds: 60 * 60 * 6 * 1000 = 21,600,000, which fits in an int.
     */
    private static final int KEEP_ALIVE = 60 * 60 * 6 * 1000;

    public static enum Origin {
        NONE, LAUNCHER, OOBE, SETTINGS, CONTEXTUAL, FINISHOPTIN
    }

    public static enum Goal {
        NONE, SETUP, SCHEDULE, BACKUP, RESTORE, FINISHOPTIN
    }

    private Context context;
    private SharedPreferences prefs;

    /**
     * Provide a context which will be used to save and retrieve provisioning status.
     * 
     * @param context
     */
    public ProvisioningStatus(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PROVISIONING_PREFS, Context.MODE_PRIVATE);
    }

    public void clear() {
        // This also removes last_active, so isRecent() reports stale afterwards.
        prefs.edit().clear().commit();
    }

    /**
     * Get the goal previously set.
     * 
     * @return The goal previously set with {@link #setGoal(Goal)}, or {@link Goal#NONE} (never {@code null}).
     */
    public Goal getGoal() {
        Goal g;
        try {
            // A stored name that matches no constant makes valueOf throw, and that case is read as
            // NONE.
            g = Goal.valueOf(prefs.getString(PREF_GOAL, Goal.NONE.toString()));
        } catch (Exception ignore) {
            g = Goal.NONE;
        }
        return g;
    }

    /**
     * Set the provisioning goal.
     * 
     * @param goal
     * @return This object, for chaining.
     */
    public ProvisioningStatus setGoal(Goal goal) {
        if (goal == null) {
            goal = Goal.NONE;
        }
        Editor edit = prefs.edit().putString(PREF_GOAL, goal.toString());
        // Each setter also refreshes the last-active time in the same commit.
        touch(edit);
        edit.commit();
        return this;
    }

    /**
     * Get the origin last set.
     * 
     * @return The origin previously set, or {@link Origin#NONE} (never {@code null}).
     */
    public Origin getOrigin() {
        Origin o;
        try {
            o = Origin.valueOf(prefs.getString(PREF_ORIGIN, Origin.NONE.toString()));
        } catch (Exception ignore) {
            o = Origin.NONE;
        }
        return o;
    }

    /**
     * Set the origin from which provisioning was initiated.
     * 
     * @param origin
     * @return This object, for chaining.
     */
    public ProvisioningStatus setOrigin(Origin origin) {
        if (origin == null) {
            origin = Origin.NONE;
        }
        Editor edit = prefs.edit().putString(PREF_ORIGIN, origin.toString());
        touch(edit);
        edit.commit();
        return this;
    }

    /**
     * getGoal() never returns null, so passing null always gives false.
     */
    public boolean goalIs(Goal compareTo) {
        return (getGoal() == compareTo);
    }

    public boolean originIs(Origin compareTo) {
        return (getOrigin() == compareTo);
    }

    /**
     * Update the timestamp for "last active".
     */
    public void touch() {
        Editor edit = prefs.edit();
        touch(edit);
        edit.commit();
    }

    private void touch(Editor edit) {
        edit.putLong(PREF_LAST_ACTIVE, System.currentTimeMillis());
    }

    /**
     * Determine whether the preferences stored by this object are recent, or considered 'stale.'
     * 
     * @return {@code true} if the preferences are less than a certain age, {@code false} if the preferences
     *         are older.
     */
    public boolean isRecent() {
        // A missing timestamp reads as 0, so state that was never touched counts as stale.
        long lastActive = prefs.getLong(PREF_LAST_ACTIVE, 0L);
        // If the clock moves backwards, the difference is negative and the state counts as recent.
        return (System.currentTimeMillis() - lastActive) < KEEP_ALIVE;
    }

    @Override
    public String toString() {
        return "ProvisioningStatus[" + "Origin: " + getOrigin() + ", " + "Goal: " + getGoal() + "]";
    }

}
