package com.htc.backup.task;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.htc.backup.R;
import com.htc.backup.task.restore.RestoreWorkflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link android.app.Service} for running backup and restore tasks,
 * optionally in the foreground with a progress notification.
 * <p/>
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ForegroundTaskService extends Service {
    /**
     * Indicates what kind of task we are to perform
     */
    public static enum TaskType {
        TASK_RESTORE, TASK_BACKUP
    }

    /**
     * Extra holding the TaskType name; onStartCommand parses it back with TaskType.valueOf.
     */
    public static final String EXTRA_TYPE = "task_type";
    public static final String EXTRA_FOREGROUND = "run_foreground";
    static final Logger LOGGER = LoggerFactory.getLogger(ForegroundTaskService.class);
    /**
     * One id shared by the foreground notification and both updaters, so each update replaces the
     * same entry.
     */
    private static final int NOTIFICATION_ID = 42;
    /**
     * Static builders are reused by every build call. They are created only in the foreground path
     * of onStartCommand, which must run before any build method.
     */
    private static Notification.Builder backupNotificationBuilder;
    private static Notification.Builder restoreNotificationBuilder;
    /**
     * Static so that stop() can release it without a service instance.
     */
    private static PowerManager.WakeLock wakeLock;
    // keep track of whether the service shows notification
    private boolean isStarted = false;
    private TaskProgress progress;

    static Notification buildBackupNotification(Context mContext, int numCompleted, int total) {
        int percentage = 0;

        if (total > 0) {
            // Divides as floats and truncates the scaled result, e.g. 3 of 8 gives 37.5, shown as
            // 37%. A total of zero or less stays at 0%.
            percentage = (int) (((float) numCompleted / (float) total) * 100);
        }

        String percentageText = percentage + "%";

        //Create the pending intent to open the main activity when the user click the notification.
        String pkgName = "com.htc.backupreset";
        String className = "com.htc.backupreset.ui.BackupResetActivity";
		ComponentName componet = new ComponentName(pkgName, className);
	    Intent intent = new Intent();
	    intent.setComponent(componet);
	    
        Intent newIntent = intent;
        
        // Request code 0 and no flags, so each rebuild points at the same activity intent.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, 0, newIntent, 0);

        backupNotificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.result_item_backup_running_summary_title))
                .setContentText(
                        mContext.getString(R.string.result_item_backup_running_summary_progress, percentageText))
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(notifyPendingIntent);

        return backupNotificationBuilder.build();
    }

    protected static Intent buildIntent(Context context, TaskType taskType, boolean foreground) {
        Intent i = new Intent();
        i.setClass(context, ForegroundTaskService.class);
        // Stores the enum name; toString and valueOf must keep matching.
        i.putExtra(EXTRA_TYPE, taskType.toString());
        i.putExtra(EXTRA_FOREGROUND, foreground);

        return i;
    }

    // Returns null when there is nothing to show, i.e. the restore total minus prism apps is zero
    static Notification buildRestoreNotification(Context mContext, int packageNumCompleted, int total) {
        // Shown total drops prism apps and one more item, e.g. total 12 with 3 prism apps shows 8.
        // Only exactly zero makes this return null.
        int shownTotal = total - RestoreWorkflow.getPrismAppCount() - 1;
        if (shownTotal == 0) return null;
        LOGGER.debug("build notification, {}/{}", packageNumCompleted, total);
        restoreNotificationBuilder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.result_item_restore_running_summary_title))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentText(
                        mContext.getString(R.string.result_item_restore_running_summary_progress,
                                packageNumCompleted <= total- RestoreWorkflow.getPrismAppCount() - 1 ?
                                        packageNumCompleted : total - RestoreWorkflow.getPrismAppCount() - 1,
                                total - RestoreWorkflow.getPrismAppCount() - 1));

        return restoreNotificationBuilder.build();
    }

    /**
     * Release hold on wakelock
     */
    protected static boolean releaseWakeLock() {
        // Returns false only when no wake lock exists; an existing but unheld lock is kept for
        // reuse.
        if (wakeLock == null) {
            LOGGER.error("Wakelock is null, cannot release.");
            return false;
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                LOGGER.debug("release wakelock, still held? {}", wakeLock.isHeld());
                wakeLock = null;
            }
        }

        return true;
    }

    /**
     * Kick off a new backup or restore task, running in the foreground. This
     * functionality allows us to access the notification bar to alert
     * users to a long-running task.
     * Calling this function is similar to {@link #startNotForeground(Context, TaskType)}
     * except that this function accesses the notification bar, while the other
     * does not.
     *
     * @param context  The context from which we can start the service
     * @param taskType The kind of task we are to perform
     */
    public static void startForeground(Context context, TaskType taskType) {
        Intent i = buildIntent(context, taskType, true);
        context.startService(i);
    }

    /**
     * See documentation for {@link #startForeground(Context, TaskType)}.
     * The difference here is that this function does not
     * kick off this task in the foreground--this function does NOT touch,
     * alter, or access the notification bar.
     *
     * @param context  The context from which we can start the service
     * @param taskType The kind of task we are to perform
     */
    public static void startNotForeground(Context context, TaskType taskType) {
        Intent i = buildIntent(context, taskType, false);
        context.startService(i);
    }

    /**
     * Stop any runing backup or restore tasks
     *
     * @param context The context from which we can stop the service
     */
    public static void stop(Context context) {
        // Releases the wake lock before asking the system to stop the service.
        ForegroundTaskService.releaseWakeLock();
        Intent i = new Intent(context, ForegroundTaskService.class);
        context.stopService(i);
    }

    protected boolean acquireWakeLock() {
        if (wakeLock == null) {
            // Take notice of operation, not backup/restore, so this method
            // can be used in both
            PowerManager pManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            wakeLock.setReferenceCounted(false);
        }

        // Acquires on every start, whether or not the lock was just created.
        wakeLock.acquire();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        LOGGER.debug("Finished task - isStarted=" + isStarted);

        // Drops this instance's callback so later progress broadcasts stop updating the
        // notification.
        if (progress != null) {
            progress.clearUpdatedCallback();
        }

        if (isStarted) {
            stopForeground(true);

            NotificationManager manager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Also clears notifications posted by an updater when the service never entered the
            // foreground.
            manager.cancel(NOTIFICATION_ID);
        }

        isStarted = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // isStarted is set only on foreground starts, so only a running foreground task rejects a
        // new start.
        if (isStarted) {
            LOGGER.error("Got started but we're already running, ignoring");
            return START_NOT_STICKY;
        }

        TaskType taskType = null;

        try {
            // The name must match a constant exactly. An unknown name is logged and the command is
            // dropped.
            taskType = TaskType.valueOf(intent
                    .getStringExtra(ForegroundTaskService.EXTRA_TYPE));
        } catch (IllegalArgumentException e) {
            LOGGER.error("Error while trying to parse task type: {}", e);
            return START_NOT_STICKY;
        }

        boolean foreground = intent.getBooleanExtra(EXTRA_FOREGROUND, false);
        LOGGER.debug("Starting task.  Foreground: {}  Intent: {}", foreground, taskType.toString());

        if (foreground) {
            progress = TaskProgress.getInstance(this);

            // Builders are recreated on each foreground start, bound to this service.
            backupNotificationBuilder = new Notification.Builder(ForegroundTaskService.this);
            restoreNotificationBuilder = new Notification.Builder(ForegroundTaskService.this);

            Notification notification = null;
            if (taskType == TaskType.TASK_RESTORE) {
                notification = buildRestoreNotification(ForegroundTaskService.this, progress.getNumCompleted(),
                        progress.getTotal());

                // Registered after the first notification is built; each later progress broadcast
                // runs it.
                progress.setUpdatedCallback(new RestoreUpdater());
            } else {
                notification = buildBackupNotification(ForegroundTaskService.this, progress.getNumCompleted(),
                        progress.getTotal());

                progress.setUpdatedCallback(new BackupUpdater());
            }

            // A restore with nothing to show stays in the background, but isStarted is still set
            // so onDestroy cleans up.
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }

            isStarted = true;
        }

        acquireWakeLock();

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Shows unique finished packages rather than item counts, and posts nothing while the shown
     * total is zero.
     */
    private static class RestoreUpdater implements TaskProgressCallback {
        @Override
        public void run(Context context, TaskProgress progress) {
            LOGGER.debug("Updating restore notification");
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = buildRestoreNotification(context, progress.getPackageNumCompleted(), progress.getTotal());

            if (notification != null) {
                manager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Shows item counts and always posts an update.
     */
    private static class BackupUpdater implements TaskProgressCallback {
        @Override
        public void run(Context context, TaskProgress progress) {
            LOGGER.debug("Updating backup notification");
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            manager.notify(
                    NOTIFICATION_ID,
                    buildBackupNotification(context, progress.getNumCompleted(),
                            progress.getTotal()));
        }
    }
}
