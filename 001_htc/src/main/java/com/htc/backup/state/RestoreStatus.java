/*
 * Tracks the outcome of each restore step in a private preferences file and schedules wake-up
 * alarms that deliver timeout intents to a service. startRestoreStep opens a step by clearing
 * failed packages, marking success and arming the step watchdog, and finishRestoreStep closes it
 * by cancelling the watchdog. In between, restoreFailed or addToFailedPackages mark the step
 * unsuccessful. Separate one-shot alarms cover contacts and SMS, and a reusable alarm covers
 * downloading. Their PendingIntents and the AlarmManager sit in static fields, so all instances
 * share them, and a constructor must have run before the static alarm methods are used.
 */
package com.htc.backup.state;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.htc.backup.BackupRestoreManager;
import com.htc.backup.task.restore.RestoreWorkflow.RestoreStep;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CSBIHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreStatus
{
    private static final Logger LOGGER = LoggerFactory
            .getLogger( RestoreStatus.class );

    private static final String CLASS_SIMPLE_NAME = RestoreStatus.class.getSimpleName();

    public static final String PreferencesName = "restore_state";

    private SharedPreferences preferences;
    private PendingIntent watchdog;
    private Context context;
    /**
     * Assigned by every constructor; setContactsWatchdog, cancelSmsContactsWatchdog,
     * resetDownloadAlarm and clearDownloadAlarm use it without fetching it again.
     */
    private static AlarmManager alarmService;
    private AppModel model;
    private DMConfigModelDataBinding dmConfig;

    /**
     * Static, so an instance can cancel a contacts or SMS alarm that another instance scheduled.
     */
    private static PendingIntent contactWatchdog;
    private static PendingIntent smsWatchdog;
    /**
     * Created on the first resetDownloadAlarm call and then reused for every later download alarm.
     */
    private static PendingIntent downloadWatchdog = null;

    public class Preference
    {
        public Preference()
        {
        }

        public static final String FailedPackages = "failedPackages";
        public static final String RestoreSuccess = "restoreSuccess";
        public static final String RestoreProgress = "restoreProgress";
        public static final String ContactsProgress = "contactsProgress";
    }

    /**
     * The step watchdog uses request code -5, which differs from the -2, -3 and -9 codes of the
     * other alarms, so the PendingIntents stay distinct.
     */
    public RestoreStatus( Context context, Intent watchdog )
    {
        preferences = context.getSharedPreferences( PreferencesName, Context.MODE_PRIVATE );
        this.watchdog = PendingIntent.getService( context, -5, watchdog,
                PendingIntent.FLAG_ONE_SHOT );
        this.context = context;
        this.model = AppModel.get( context );
        dmConfig = DMConfigModelDataBinding.getAppDMConfigModel( context );
        alarmService = ( AlarmManager ) this.context.getSystemService( Context.ALARM_SERVICE );
        LOGGER.debug( "RestoreStatus={}, watchdogIntent={}(extras={})", this, watchdog.getAction(),
                watchdog.getExtras() );
    }

    /**
     * The contacts and SMS timeout actions count as timed out straight away. For any other action,
     * the last stored restore progress time is compared with the step timeout; it defaults to now,
     * so a step with no stored time is not timed out.
     */
    public boolean didRestoreStepTimeout( String action )
    {
        if( action != null )
        {
            if( action.equals( "restoreContactsStepTimeout" ) )
            {
                LOGGER.info( "contacts timeout" );
                return true;
            }

            if( action.equals( "restoreSmsStepTimeout" ) )
            {
                LOGGER.info( "sms timeout" );
                return true;
            }
        }

        boolean isTimedOut = false;
        long now = System.currentTimeMillis();
        long lastProgress = preferences.getLong( Preference.RestoreProgress,
                now );
        if( ( now - lastProgress ) > dmConfig.getConfig().getRestoreStepTimeout() )
        {
            LOGGER.error(
                    "Last progress was seen at {} restore has timed out waiting for progress",
            lastProgress );
            isTimedOut = true;
        }
        return isTimedOut;
    }

    /**
     * Both defaults, true and an empty set, mean that no failure has been recorded.
     */
    public boolean didRestoreStepSucceed()
    {
        return ( preferences.getBoolean( Preference.RestoreSuccess, true ) && getFailedPackages()
                .isEmpty() );
    }

    /**
     * The stopped event carries the step name when a step is given, and "failure" otherwise.
     */
    public void restoreFailed( RestoreStep step )
    {
        BIHelper.restoreFailed( context, "failure" );
        if( step != null )
        {
            CSBIHelper.restoreStopped( context, false, step.name(), CLASS_SIMPLE_NAME );
        }
        else
        {
            CSBIHelper.restoreStopped( context, false, "failure", CLASS_SIMPLE_NAME );
        }
        preferences.edit().putBoolean( Preference.RestoreSuccess, false ).commit();
    }

    public void clearRestoreState()
    {
        preferences.edit().putBoolean( Preference.RestoreSuccess, true ).commit();
    }

    public Set<String> getFailedPackages()
    {
        return preferences.getStringSet( Preference.FailedPackages, new HashSet<String>() );
    }

    /**
     * Package names are kept in a set, so adding the same package twice stores it once.
     */
    public void addToFailedPackages( String packageName )
    {
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> set = new HashSet<String>( getFailedPackages() );
        set.add( packageName );
        preferences.edit().putStringSet( Preference.FailedPackages, set ).commit();
    }

    public void clearFailedPackages()
    {
        preferences.edit().putStringSet( Preference.FailedPackages, new HashSet<String>() ).commit();
    }

    /**
     * Clears the previous step's results before the watchdog is armed for the configured restore
     * step timeout.
     */
    public void startRestoreStep()
    {
        clearFailedPackages();
        clearRestoreState();
        resetWatchdog( dmConfig.getConfig().getRestoreStepTimeout() );
    }

    public void finishRestoreStep()
    {
        // The alarm is cancelled first, so a late timeout cannot fire against the cleared state.
        cancelWatchdogAlarm();
        clearFailedPackages();
        clearRestoreState();
    }

    private void setWatchdogAlarm( long timeInMillis )
    {
        alarmService = ( AlarmManager ) context
                .getSystemService( Context.ALARM_SERVICE );
        alarmService.set( AlarmManager.RTC_WAKEUP, timeInMillis, watchdog );
    }

    private void cancelWatchdogAlarm()
    {
        AlarmManager alarmService = ( AlarmManager ) context
                .getSystemService( Context.ALARM_SERVICE );
        alarmService.cancel( watchdog );
    }

    /**
     * Stores now as the last restore progress time, which didRestoreStepTimeout reads, and
     * schedules the watchdog for now plus the given delay.
     */
    public void resetWatchdog( long delay )
    {
        long now = System.currentTimeMillis();
        preferences.edit().putLong( Preference.RestoreProgress, now ).commit();
        LOGGER.debug( "Resetting restore watchdog({}) timer at {}", watchdog, new Date( now
                + delay ) );
        this.setWatchdogAlarm( now + delay );
    }

    /**
     * Only the contacts and SMS timeout actions schedule an alarm; any other action still records
     * the contacts progress time but schedules nothing.
     */
    public void setContactsWatchdog( String action, long delay )
    {
        long now = System.currentTimeMillis();
        preferences.edit().putLong( Preference.ContactsProgress, now ).commit();
        LOGGER.debug( "setting {} watchdog timer at {}", action, new Date( now + delay ) );

        Intent restoreIntent = new Intent( context, BackupRestoreManager.class );
        restoreIntent.setAction( action );
        if( "restoreContactsStepTimeout".equals( action ) )
        {
            contactWatchdog = PendingIntent.getService( context, -2, restoreIntent,
                    PendingIntent.FLAG_ONE_SHOT );
            alarmService.set( AlarmManager.RTC_WAKEUP, now + delay, contactWatchdog );
        }
        if( "restoreSmsStepTimeout".equals( action ) )
        {
            smsWatchdog = PendingIntent.getService( context, -3, restoreIntent,
                    PendingIntent.FLAG_ONE_SHOT );
            alarmService.set( AlarmManager.RTC_WAKEUP, now + delay, smsWatchdog );
        }
    }

    /**
     * Action names other than the two timeout actions cancel nothing.
     */
    public void cancelSmsContactsWatchdog( String action )
    {
        LOGGER.debug( "cancle {} watchdog timer", action );
        if( "restoreContactsStepTimeout".equals( action ) )
        {
            alarmService.cancel( contactWatchdog );
        }
        if( "restoreSmsStepTimeout".equals( action ) )
        {
            alarmService.cancel( smsWatchdog );
        }
    }

    /**
     * Each call moves the download deadline to now plus the step timeout, because setting the
     * alarm again with the same PendingIntent replaces the pending one. For example, with a
     * timeout of 300000 ms and calls at t and t+200000, the alarm fires at t+500000.
     */
    public void resetDownloadAlarm()
    {
        long now = System.currentTimeMillis();
        LOGGER.debug( "reset downloading watchdog {}",
                new Date( dmConfig.getConfig().getRestoreStepTimeout() + now ) );
        // The intent carries the Download step name as a true extra, which lets the receiver tell
        // this timeout apart from the step watchdog.
        Intent restoreIntent = new Intent( "restoreStepTimeout" );
        restoreIntent.setClassName( "com.htc.backup", "com.htc.backup.BackupRestoreManager" );
        restoreIntent.putExtra( RestoreStep.Download.name(), true );
        preferences.edit().putLong( Preference.RestoreProgress, now ).commit();
        if( downloadWatchdog == null )
        {
            downloadWatchdog = PendingIntent.getService( context, -9, restoreIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT );
        }
        alarmService.set( AlarmManager.RTC_WAKEUP,
                now + dmConfig.getConfig().getRestoreStepTimeout(), downloadWatchdog );

    }

    public void clearDownloadAlarm()
    {
        LOGGER.debug( "clear downloadalarm" );
        alarmService.cancel( downloadWatchdog );
    }
}
