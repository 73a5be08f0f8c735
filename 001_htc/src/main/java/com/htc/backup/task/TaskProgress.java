/*
 * Tracks backup and restore progress in static counters and a set of finished package names shared
 * by every instance. getInstance registers one static local-broadcast receiver on first use and
 * returns a new instance each call. addCompletedPackage and resetItems update the counts and
 * broadcast, and the receiver then runs each callback set through setUpdatedCallback, passing its
 * instance so the callback can read the getters.
 */
package com.htc.backup.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProgress {
    public static final String ACTION_UPDATE_PROGRESS = "com.htc.backup.task.TaskProgress.UpdateProgress";
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskProgress.class);
    private static RestoreProgressReceiver receiver;
    /**
     * Weak keys let a callback drop out once its instance is no longer referenced elsewhere.
     */
    static WeakHashMap<TaskProgress, TaskProgressCallback> callbacks = new WeakHashMap<TaskProgress, TaskProgressCallback>();

    private static volatile int totalItems = 0;
    private static volatile int itemsDone = 0;
    private static Set<String> finishedPackages = new HashSet<String>();
    private Context mContext;

    private TaskProgress(Context context) {
        mContext = context;
    }

    public static TaskProgress getInstance(Context context) {
        // Registered on the first call only; later instances share it, and nothing here
        // unregisters it.
        if (receiver == null) {
            receiver = new RestoreProgressReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, getIntentFilter());
        }

        return new TaskProgress(context);
    }

    private static IntentFilter getIntentFilter() {
        return new IntentFilter(TaskProgress.ACTION_UPDATE_PROGRESS);
    }

    /**
     * done and total are only logged; the intent carries no extras, so callbacks read the static
     * counters themselves.
     */
    private void postUpdate(int done, int total) {
        LOGGER.debug("Posting an update, done/total = {}/{}", done, total);
        Intent i = new Intent();
        i.setAction(TaskProgress.ACTION_UPDATE_PROGRESS);
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(i);
    }

    /**
     * Used by backup and restore services to indicate to this object that an
     * item has been completed. This allows us to track and use this information
     * in e.g. load notifications.
     */
     public void addCompletedPackage(String packageName) {
        // Locks the class object, guarding the shared static counters and set.
        synchronized (getClass()) {
            if (packageName != null) {
                LOGGER.debug("addCompletedPackage {}", packageName);
                finishedPackages.add(packageName);
            }

            // Once any name is recorded, the count may pass the total: total 2, done 2 and name
            // "a" gives done 3, while total 0, done 0 and a null name warns and returns without
            // broadcasting.
            if (itemsDone < totalItems || finishedPackages.size() != 0) {
                itemsDone += 1;
            } else {
                LOGGER.warn("Added completed package, but count is already at max.  Progress will be inaccurate!");
                return;
            }
        }

        LOGGER.debug("update task progress: {},{}/{}", finishedPackages.size(), itemsDone, totalItems);
        postUpdate(itemsDone, totalItems);
    }

    public void clearUpdatedCallback() {
        TaskProgress.callbacks.remove(this);
    }

    // --- Setters and getters ---
    public int getNumCompleted() {
        // Counts every call that passed the check, null names and repeats included;
        // getPackageNumCompleted counts distinct names.
        return itemsDone;
    }

    /**
     * Returns the number of unique packages that have been completed.
     */
    public int getPackageNumCompleted() {
        return finishedPackages.size();
    }

    public int getTotal() {
        return totalItems;
    }

    public void incrementTotalItems(int items) {
        synchronized (getClass()) {
            // No broadcast follows, so notifications show the new total only at the next completed
            // item or reset.
            totalItems += items;
        }

        /* On increment, no update necessary */
        LOGGER.debug("update total items in task progress: {}/{}", finishedPackages.size(), totalItems);
    }

    /**
     * Reset all items completed
     *
     * @param total - non-negative total of items to complete
     */
    public void resetItems(int total) {
        synchronized (getClass()) {
            totalItems = total;
            itemsDone = 0;
            // Clearing the set matters too, since a non-empty set lets addCompletedPackage count
            // past the total.
            finishedPackages.clear();
        }

        LOGGER.debug("reset task progress: {} total items", totalItems);
        postUpdate(itemsDone, totalItems);
    }

    public void setUpdatedCallback(TaskProgressCallback c) {
        TaskProgress.callbacks.put(this, c);
    }

    private static class RestoreProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each instance registered through setUpdatedCallback gets its own callback run with
            // the receiving context.
            for (TaskProgress instance : TaskProgress.callbacks.keySet()) {
                TaskProgressCallback cb = TaskProgress.callbacks.get(instance);
                cb.run(context, instance);
            }
        }
    }
}
