/*
 * Reports backup and restore analytics events by writing each key and value as a debug log line
 * through slf4j. The public backup and restore methods call eventStarted or eventStopped with the
 * matching Event. Started events add the active network type and the cloud storage account type,
 * and stopped events add the result code. logEvent and logProgressEvent report a free-form event
 * value with entry, stage and cause. eventStarted, eventStopped, logEvent and logProgressEvent
 * catch Throwable, so a failure while gathering values is logged and never reaches the caller.
 */
package com.htc.cs.backup.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.env.HtcWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BIHelper {
    private static final Logger logger = LoggerFactory.getLogger(BIHelper.class);
    
    /**
     * These appear only in the policy debug line of logEvent and logProgressEvent.
     */
    private static final String packageName = "com.htc.backup";
    private static final String category = "Event_Log";

    /**
     * Report keys; fields of an interface are implicitly public static final String constants.
     */
    interface KeyName {
        String entry                = "entry";
        String operatorPLMN         = "operatorPLMN";
        String country              = "country";
        String hashedSN             = "hashedSN";
        String versionCode          = "versionCode";
        String version              = "version";
        String installedTime        = "installed_time";
        String updateTime           = "update_time";
        String networkType          = "network_type";
        String resultCode           = "result_code";
        String stage                = "stage";
        String cause                = "cause";
        String storageProvider      = "storage";

    }

    /**
     * Values logged against an event name as that event's report value.
     */
    interface Values {
        String start    = "start";
        String finish   = "finish";
        String impede   = "impede";
        String quit     = "quit";
    }

    /**
     * Event names used as report keys through toString or name().
     */
    public enum Event {
        backup,
        restore,
        checkbox_oobe,
        enable_requested,
        htc_account,
        cloud_account,
        restore_requested,
        backup_requested,
        provisioning,
        total_size,
        message_size,
        autobackup_promotion_notification,
        resotre_manifests,
        download
    }
    

    /**
     * Logs the same finish entry and result code as backupStopped, so the two produce identical
     * output.
     */
    public static void backupFailed(Context context, String resultCode) {
        eventStopped(Event.backup, context, resultCode);
    }

    public static void backupStarted(Context context) {
        eventStarted(Event.backup, context);
    }

    public static void backupStopped(Context context, String resultCode) {
        eventStopped(Event.backup, context, resultCode);
    }

    /**
     * Reads operator name and country from system properties, with null as the default, and logs
     * the serial only as the hash from Utility.getHashValue.
     */
    private static void addPhoneAttributes(Context context) {
        String operatorPLMN = HtcWrapper.getSystemProperty("gsm.operator.alpha", null);
        logger.debug("report: {} = {}", KeyName.operatorPLMN, operatorPLMN);

        String country = HtcWrapper.getSystemProperty("persist.sys.country", null);
        logger.debug("report: {} = {}", KeyName.country, country);

        String hashedSN = Utility.getHashValue(Build.SERIAL);
        logger.debug("report: {} = {}", KeyName.hashedSN, hashedSN);
    }

    /**
     * Logs install time, update time and version of this app's own package. If that package lookup
     * fails, the error is logged and the phone attributes are still added.
     */
    private static void addStandardAttributes(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            logger.debug("report: {} = {}", KeyName.installedTime, Long.toString(packageInfo.firstInstallTime));
            logger.debug("report: {} = {}", KeyName.updateTime, Long.toString(packageInfo.lastUpdateTime));
            logger.debug("report: {} = {}", KeyName.version, packageInfo.versionName);
            logger.debug("report: {} = {}", KeyName.versionCode, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Package, our package, can not be found no package info for BI event. ");
        }
        addPhoneAttributes(context);

    }
    /**
     * The storage type comes from StorageFactory.getStorage; any exception there or in the network
     * lookup is caught below and logged instead of being thrown.
     */
    private static void eventStarted(Event event, Context context) {
        try{
            logger.debug("report: {} = {}", event.toString(), Values.start);

            logger.debug("report: {} = {}", KeyName.networkType, getNetworkTypeName(context));
            logger.debug("report: {} = {}", KeyName.storageProvider, StorageFactory.getStorage(context, true).getCloudStorageAccountType());

        } catch ( Throwable t ){
            logger.error("eventStarted", t );
        }

    }

    private static void eventStopped(Event event, Context context, String resultCode) {
        try {
            logger.debug("report: {} = {}", event.toString(), Values.finish);

            logger.debug("report: {} = {}", KeyName.resultCode, resultCode);

        } catch (Throwable t) {
            logger.error("eventStopped", t);
        }
    }
    /**
     * Returns the active network's type name, or an empty string when no network is active.
     */
    private static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null ? activeNetwork.getTypeName() : "";
    }

    /**
     * Logs eventName with eventValue, then the entry key with the given entry.
     */
    public static void logEvent(Context context, String eventName, String eventValue, String entry){
        try {
            logger.debug("report: {} = {}", eventName, eventValue);
            logger.debug("report: {} = {}", KeyName.entry, entry);

            logger.debug( "policy for {} and category {}:", packageName, category);

        } catch ( Throwable t ){
            logger.error("logEvent", t );
        }
    }
    /**
     * Works like logEvent but is keyed by an Event and adds stage and cause; its catch logs under
     * the tag "logEvent".
     */
    public static void logProgressEvent(Context context, Event eventName, String eventValue, String entry, String stage, String cause) {

        try {
            logger.debug("report: {} = {}", eventName.name(), eventValue);
            logger.debug("report: {} = {}", KeyName.entry, entry);
            logger.debug("report: {} = {}", KeyName.stage, stage);
            logger.debug("report: {} = {}", KeyName.cause, cause);

            logger.debug("policy for {} and category {}:", packageName, category);
        } catch (Throwable t) {
            logger.error("logEvent", t);
        }
    }
    /**
     * Logs the same finish entry as restoreStopped.
     */
    public static void restoreFailed(Context context, String resultCode) {
        eventStopped(Event.restore, context, resultCode);
    }

    public static void restoreStarted(Context context) {
        eventStarted(Event.restore, context);
    }

    public static void restoreStopped(Context context, String resultCode) {
        eventStopped(Event.restore, context, resultCode);
    }

}
