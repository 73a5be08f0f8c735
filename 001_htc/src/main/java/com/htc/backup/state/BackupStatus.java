/*
 * Records the state of a backup run in a shared preferences file and drives a wake-up watchdog
 * alarm that fires when progress stalls. A single process-wide instance from getInstance stores
 * the start, failure and success times, the first failure reason and its extra, the retry count
 * and per-package progress. backupStart clears the previous run's failure and progress keys and
 * arms the watchdog, each updateProgress call re-arms it, and backupFinish cancels it.
 * setWatchdogIntent must run before the alarm calls, or they are skipped with a warning. Failure
 * is derived by comparing stored timestamps, and the alarm delay is the backup timeout from the
 * app's DM config.
 */
package com.htc.backup.state;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.htc.cs.backup.connect.StorageException;
import com.htc.cs.backup.connect.StorageException.Reason;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CSBIHelper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every read and write goes through the same preferences file, and each write is committed
 * synchronously, so a reader sees a value as soon as the writing call returns.
 */
public class BackupStatus
{
    private static final Logger LOGGER = LoggerFactory.getLogger( BackupStatus.class );

    private static final String CLASS_SIMPLE_NAME = BackupStatus.class.getSimpleName();

    /**
     * Kept in the same file but outside Preference; clearBackupStatus removes it, backupStart does
     * not.
     */
    private static final String BACKUP_FAILURE_NOTIFICATION_TIMESTAMP =
            "BackupFailureNotificationTimeStamp";
    /**
     * The file is opened with MODE_MULTI_PROCESS so that writes made by another process are picked
     * up when the file is opened again.
     */
    public static final String PREFERENCES_NAME = "backup_state";
    /**
     * Guarded by the class lock in getInstance; it stays null until the first call.
     */
    private static BackupStatus backupStatus = null;

    private final SharedPreferences preferences;
    private final Resources resources;
    private final Context context;
    private final DMConfigModelDataBinding dmConfig;
    /**
     * Null until setWatchdogIntent is called; the alarm helpers check for this.
     */
    private PendingIntent watchdog;

    /**
     * The DM config binding is read once here, so later calls to resetWatchdog and
     * didBackupTimeout use the timeout as it was at construction.
     */
    private BackupStatus( Context context )
    {
        LOGGER.debug( "create BackupStatus" );
        this.preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_MULTI_PROCESS );
        this.resources = context.getResources();
        this.context = context;
        dmConfig = DMConfigModelDataBinding.getAppDMConfigModel( context );
    }

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static BackupStatus getInstance( Context context )
    {
        synchronized( BackupStatus.class )
        {
            if( backupStatus == null )
            {
                backupStatus = new BackupStatus( context );
            }
            return backupStatus;
        }
    }

    /**
     * Removes all the given keys in one commit. A null array does nothing, and an empty array
     * commits an edit with no changes.
     */
    private void clearPreference( String... preferenceList )
    {
        if( preferenceList != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            for( String pref : preferenceList )
            {
                editor.remove( pref );
            }
            editor.commit();
        }
    }

    /**
     * Returns 0 when the key was never set, which callers read as "never happened".
     */
    private long getTimeStamp( String preference )
    {
        return preferences.getLong( preference, 0 );
    }

    /**
     * Stores the current wall-clock time in milliseconds.
     */
    private void setTimeStamp( String preference )
    {
        Date now = new Date();
        LOGGER.info( "Set timestamp for {}", preference );
        preferences.edit().putLong( preference, now.getTime() ).commit();
    }

    /**
     * Runs at the start of a backup run.
     */
    public void backupStart()
    {
        BIHelper.backupStarted( context );
        // Removing backupFail resets getMostRecentFailure to 0, so didBackupFail is false for the
        // new run until backupFailed records a new time. backupFailReason is removed too, so the
        // next failure is recorded rather than ignored.
        preferences.edit().remove( Preference.backupFailReason ).remove( Preference.backupFail )
                .remove( Progress.backupProgress )
                .remove( Progress.lastProgressUpdate )
                .remove( Progress.totalBackupPackages ).commit();
        setTimeStamp( Preference.backupStart );
        // Stamps lastProgressUpdate and arms the alarm, so didBackupTimeout measures from this
        // start.
        this.resetWatchdog();
        StorageFactory.getStorage( context, true ).clearFailCount();
    }

    /**
     * Maps the storage exception to a failure cause. OUT_OF_SPACE becomes REMOTE_STORAGE_FULL,
     * NEED_AUTH and NO_AUTHORIZATION become CONNECTION_FAIL_STORAGE, NETWORK_ERROR becomes
     * NO_WIFI, and every other reason becomes GENERAL_ERROR.
     */
    public void backupStorageFailure( StorageException se )
    {

        if( se.getReason() == Reason.OUT_OF_SPACE )
        {
            this.backupFailed( Error.REMOTE_STORAGE_FULL, CLASS_SIMPLE_NAME );
        }
        else if( ( se.getReason() == Reason.NEED_AUTH )
                || ( se.getReason() == Reason.NO_AUTHORIZATION ) )
        {
            this.backupFailed( Error.CONNECTION_FAIL_STORAGE, CLASS_SIMPLE_NAME );
        }
        else if( se.getReason() == Reason.NETWORK_ERROR )
        {
            this.backupFailed( Error.NO_WIFI, CLASS_SIMPLE_NAME );
        }
        else
        {
            this.backupFailed( Error.GENERAL_ERROR, CLASS_SIMPLE_NAME );
        }
    }

    /**
     * Success is recorded only when didBackupFail is false, but the watchdog is cancelled in both
     * cases.
     */
    public void backupFinish()
    {
        if( !didBackupFail() )
        {
            preferences.edit().putBoolean( Preference.backupCompletedOnce, true ).commit();
            setTimeStamp( Preference.backupSuccess );
            BIHelper.backupStopped( context, Preference.backupSuccess );
            CSBIHelper.backupStopped( context, true, null, null );
        }
        cancelWatchdogAlarm();

    }

    /*
     * Stores additional info on what happened; only the first extra is kept.
     */
    public void addBackupFailedExtra( String info )
    {
        // A null value means no extra has been stored yet. backupStart does not remove this key;
        // only clearBackupStatus does, so an extra from an earlier run blocks new ones.
        if( preferences.getString( Preference.backupFailReasonExtra, null ) == null )
        {
            preferences.edit().putString( Preference.backupFailReasonExtra, info ).commit();
        }
        else
        {
            LOGGER.error( "Ignoring failure message extra - backup already failed." );
        }
    }

    public String getBackupFailedExtra()
    {
        return preferences.getString( Preference.backupFailReasonExtra, null );
    }

    /**
     * The first reason stored wins, except that a stored GENERAL_ERROR can be replaced by the next
     * reason. For example, NO_WIFI followed by REMOTE_STORAGE_FULL keeps NO_WIFI, while
     * GENERAL_ERROR followed by NO_WIFI stores NO_WIFI and renews the failure time.
     */
    public void backupFailed( Error reason, String callingClassName )
    {
        String priorFailureReason = preferences.getString( Preference.backupFailReason, null );
        LOGGER.error( "backupFailed, cause={}, existingReason={}, className={}", reason,
                priorFailureReason, callingClassName );

        // The BI failure event is logged on every call, including the calls that are ignored
        // below.
        BIHelper.backupFailed( context, reason.name() );
        if( priorFailureReason == null
                || priorFailureReason.equals( Error.GENERAL_ERROR.name() ) )
        {
            CSBIHelper.backupStopped( context, false, reason.name(), callingClassName );
            // The reason is stored as the enum constant name, which getLastError turns back into
            // an Error through valueOf.
            preferences.edit().putString( Preference.backupFailReason, reason.name() ).commit();
            setTimeStamp( Preference.backupFail );
            LOGGER.error( "Backup failed due to {}", getFailureReason() );
        }
        else
        {
            LOGGER.error( "Ignoring failure message - backup already failed with message:  {}",
                    priorFailureReason );
        }
    }

    public long getMostRecentStart()
    {
        return getTimeStamp( Preference.backupStart );
    }

    /**
     * True once backupStart has stored a start time; clearBackupStatus makes it false again.
     */
    public Boolean hasBackupRun()
    {
        return ( getMostRecentStart() > 0 ) ? true : false;
    }

    public long getMostRecentSuccess()
    {
        return getTimeStamp( Preference.backupSuccess );
    }

    /**
     * True once backupFinish or setMostRecentSuccess has stored a success time.
     */
    public Boolean hasBackupEverFinished()
    {
        return ( getMostRecentSuccess() > 0 ) ? true : false;
    }

    public int getBackupPackageNumber()
    {
        // Defaults to 1, so the division in updateProgress has a nonzero divisor when no
        // total-packages update has arrived.
        return preferences.getInt( Progress.totalBackupPackages, 1 );
    }

    public int getBackupProgress()
    {
        return preferences.getInt( Progress.backupProgress, 0 );
    }

    public Error getLastError()
    {
        // Returns null when no failure is stored or the stored name is not an Error constant.
        return getErrorFromCode( preferences.getString( Preference.backupFailReason, null ) );
    }

    public long getMostRecentFailure()
    {
        return getTimeStamp( Preference.backupFail );
    }

    public long getBackupFailureNotificationTimeStamp()
    {
        return getTimeStamp( BACKUP_FAILURE_NOTIFICATION_TIMESTAMP );
    }

    /**
     * Stores only when no time is held (0), so a stored time stays until the next reminder or
     * clearBackupStatus().
     */
    public void updateBackupFailureNotificationTimestampIfUnset( long newTimeStamp )
    {
        if( getBackupFailureNotificationTimeStamp() == 0 )
        {
            preferences.edit().putLong( BACKUP_FAILURE_NOTIFICATION_TIMESTAMP, newTimeStamp )
                    .commit();
        }
    }

    /**
     * Unlike the method above, this overwrites any stored time.
     */
    public void updateBackupFailureNotificationTimestamp( long newTimeStamp )
    {
        preferences.edit().putLong( BACKUP_FAILURE_NOTIFICATION_TIMESTAMP, newTimeStamp ).commit();
    }

    public int getRetryCount()
    {
        return preferences.getInt( Preference.backupRetryCount, 0 );
    }

    public void setRetryCount( int count )
    {
        preferences.edit().putInt( Preference.backupRetryCount, count ).commit();
    }

    /**
     * lastProgressUpdate defaults to now, so a run with no stored update is never reported as
     * timed out. With a timeout of 600000 ms and a last update 700000 ms ago, the method returns
     * true.
     */
    public boolean didBackupTimeout()
    {
        boolean isTimedOut = false;
        long now = System.currentTimeMillis();
        long lastProgress = preferences.getLong( Progress.lastProgressUpdate, now );
        if( dmConfig == null || dmConfig.getConfig() == null )
        {
            BackupStatus.getInstance( context );
        }

        if( ( dmConfig.getConfig() != null )
                && ( ( now - lastProgress ) > dmConfig.getConfig().getBackupTimeout() ) )
        {
            LOGGER.error(
                    "Last progress was seen at {} backup has timed out waiting for progress",
            lastProgress );
            isTimedOut = true;
        }
        return isTimedOut;
    }

    /**
     * The run counts as failed when the failure time is later than either the last start or the
     * last success. For example, start 100, failure 150 and success 0 gives true; after
     * backupStart removes the failure time, it is 0 and the result is false.
     */
    public Boolean didBackupFail()
    {
        if( ( getMostRecentFailure() > getMostRecentStart() )
                || ( getMostRecentFailure() > getMostRecentSuccess() ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Set only by backupFinish on success and cleared by clearBackupStatus.
     */
    public boolean didBackupRanFromThisPhone()
    {
        return preferences.getBoolean( Preference.backupCompletedOnce, false );
    }

    public boolean isBackupUserRequested()
    {
        return preferences.getBoolean( Preference.backupUserRequested, false );
    }

    /**
     * The BI event is logged only when the flag is set to true.
     */
    public void setBackupUserRequested( boolean flag )
    {
        preferences.edit().putBoolean( Preference.backupUserRequested, flag ).commit();
        if( flag )
        {
            BIHelper.logEvent( context, BIHelper.Event.backup_requested.toString(),
                    Boolean.toString( true ), "NA" );
        }
    }

    public long getNextBackupScheduleTimestamp()
    {
        // Returns 0 when no schedule time is stored.
        return getTimeStamp( Preference.nextBackupScheduleTimestamp );
    }

    public void setNextBackupScheduleTimestamp( long timestamp )
    {
        preferences.edit().putLong( Preference.nextBackupScheduleTimestamp, timestamp ).commit();
    }

    /**
     * Resets the whole run history. nextBackupScheduleTimestamp is not in the list, so a stored
     * schedule time survives.
     */
    public void clearBackupStatus()
    {
        clearPreference( BACKUP_FAILURE_NOTIFICATION_TIMESTAMP,
                Preference.backupCompletedOnce, Preference.backupStart, Preference.backupFailReason,
                Preference.backupRetryCount, Preference.backupFail, Preference.backupFailReasonExtra,
                Preference.backupSuccess, Preference.backupUserRequested,
                Progress.backupProgress, Progress.totalBackupPackages,
                Progress.lastProgressUpdate );
        LOGGER.debug( "cleared backup status" );
    }

    /**
     * Overwrites the success time that hasBackupEverFinished and didBackupFail compare against.
     */
    public void setMostRecentSuccess( long successTimeStamp )
    {
        preferences.edit().putLong( Preference.backupSuccess, successTimeStamp ).commit();
    }

    /**
     * Returns a message for the stored cause, or the GENERAL_ERROR message when none is stored or
     * the stored name is unknown.
     */
    public String getFailureReason()
    {
        Error error = getLastError();

        return error != null ? resources.getString( error.getReason() ) :
            resources.getString( Error.GENERAL_ERROR.getReason() );

    }

    /**
     * Returns null for a null code, and also for a name that is not an Error constant, which is
     * logged.
     */
    public Error getErrorFromCode( String code )
    {
        Error lastError = null;
        if( code != null )
        {
            try
            {
                lastError = Error.valueOf( code );
            }
            catch( IllegalArgumentException ex )
            {
                LOGGER.error( "Error while looking up error code {}: {}", code, ex );
            }
        }
        return lastError;
    }

    public void setWatchdogIntent( Intent intent )
    {
        // The request code keeps this PendingIntent distinct from others for the same service.
        // FLAG_UPDATE_CURRENT keeps it valid after it fires, so resetWatchdog can re-arm it.
        watchdog = PendingIntent.getService( context, -1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT );
    }

    /**
     * RTC_WAKEUP uses wall-clock time and wakes the device. Setting an alarm again with the same
     * PendingIntent replaces the pending one.
     */
    private void setWatchdogAlarm( long timeInMillis )
    {
        if( watchdog != null )
        {
            AlarmManager alarmService = ( AlarmManager ) context
                    .getSystemService( Context.ALARM_SERVICE );
            alarmService.set( AlarmManager.RTC_WAKEUP, timeInMillis, watchdog );
        }
        else
        {
            LOGGER.warn( "Watchdog intent not set, can't set watchdog alarm" );
        }
    }

    private void cancelWatchdogAlarm()
    {
        if( watchdog != null )
        {
            LOGGER.debug( "Cancelling backup watchdog" );
            AlarmManager alarmService = ( AlarmManager ) context
                    .getSystemService( Context.ALARM_SERVICE );
            alarmService.cancel( watchdog );
        }
        else
        {
            LOGGER.warn( "Watchdog intent not set, can't cancel watchdog alarm" );
        }
    }

    /**
     * Stores now as the last progress time, which didBackupTimeout reads, and schedules the alarm
     * for now plus the configured backup timeout. For example, a timeout of 600000 ms arms the
     * alarm ten minutes ahead.
     */
    public void resetWatchdog()
    {
        long now = System.currentTimeMillis();
        preferences.edit().putLong( Progress.lastProgressUpdate, now ).commit();
        LOGGER.debug( "Resetting backup watchdog timer at {}", now );
        if( dmConfig == null || dmConfig.getConfig() == null )
        {
            BackupStatus.getInstance( context );
        }
        this.setWatchdogAlarm( now + dmConfig.getConfig().getBackupTimeout() );
    }

    /*
     * Stores the progress carried by a progress update intent and resets the watchdog.
     */
    public void updateProgress( Intent intent )
    {
        // The watchdog is re-armed before the action is checked, so any progress intent counts as
        // activity.
        this.resetWatchdog();
        if( intent.getAction().equals(
                com.htc.backup.state.Progress.TOTAL_PACKAGES.updateAction ) )
        {
            // A new total restarts the percentage at 0. The count defaults to 1 when the extra is
            // missing.
            int packageCount = intent.getIntExtra(
                    com.htc.backup.state.Progress.TOTAL_PACKAGES.updateProgress, 1 );
            preferences.edit().putInt( Progress.totalBackupPackages, packageCount )
                    .commit();
            preferences.edit().putInt( Progress.backupProgress, 0 ).commit();
        }
        else
        {
            boolean done = intent.getBooleanExtra(
                    com.htc.backup.state.Progress.BACKUP_PROGRESS.updateProgress, false );
            int totalPackageCount = preferences.getInt(
                    Progress.totalBackupPackages, 1 );
            // Each update that is not done adds 100 / total to the stored percentage, using
            // integer division. With a total of 4, the steps are 25, 50, 75 and 100; with a total
            // of 3, each step adds 33, so progress reaches only 99 until an update with done set
            // forces 100.
            int backupProgress = done ? 100 : ( 100 / totalPackageCount )
                    + preferences.getInt( Progress.backupProgress, 0 );
            preferences.edit().putInt( Progress.backupProgress, backupProgress )
                    .commit();
        }
    }

    // Failure causes, each with the string resource id of its message
    public enum Error
    {
        /**
         * The constant names are persisted as failure reasons, so renaming a constant makes stored
         * values unreadable to getErrorFromCode. GENERAL_ERROR and FAILED_TO_INVOKE_BACKUP_AGENT
         * share one resource id, so they show the same message.
         */
        NEEDS_UPDATE( 2131427422 ), NO_WIFI( 2131427394 ),
        LOW_BATT( 2131427421 ),
        LOCAL_STORAGE_FULL( 2131427420 ),
        REMOTE_STORAGE_FULL( 2131427423 ),
        CONNECTION_FAIL_HTC( 2131427416 ),
        CONNECTION_FAIL_STORAGE( 2131427417 ),
        GENERAL_ERROR( 2131427418 ),
        INVALID_HTCACCOUNT_AUTHTOKEN( 2131427419 ),
        FAILED_TO_INVOKE_BACKUP_AGENT( 2131427418 );

        private final int reason;

        private Error( int reason )
        {
            this.reason = reason;
        }

        public int getReason()
        {
            return this.reason;
        }
    }

    /**
     * These values are preference keys in the stored file, so changing one orphans the data
     * already saved under it.
     */
    class Preference
    {
        private Preference()
        {
        }

        // preference keys
        public static final String backupStart = "backupStartTime";
        public static final String backupFailReason = "backupFailReason";
        public static final String backupRetryCount = "backupRetryCount";
        public static final String backupFail = "backupFailTime";
        public static final String backupFailReasonExtra = "backupFailReasonExtra";
        public static final String backupSuccess = "backupSuccess";
        public static final String backupCompletedOnce = "backupCompletedOnce";
        public static final String backupUserRequested = "backupUserRequested";
        public static final String nextBackupScheduleTimestamp = "nextBackupScheduleTimestamp";

    }

    /**
     * Inside BackupStatus, this nested class hides the top-level Progress enum, which is why
     * updateProgress refers to the enum by its fully qualified name.
     */
    class Progress
    {
        private Progress()
        {
        }

        public static final String totalBackupPackages = "totalBackupPackages";
        public static final String backupProgress = "backupProgress";
        public static final String lastProgressUpdate = "lastProgressUpdate";
    }
}
