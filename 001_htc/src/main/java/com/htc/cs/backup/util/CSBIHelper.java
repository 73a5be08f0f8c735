/*
 * Sends analytics records for backup switch toggles, backup runs and restore runs through
 * BiLogger, tagging each with the account id of the first "com.htc.cs" account. Shared static
 * state holds the entry screen, the restore source device model and a cached account id, and the
 * default shared preferences carry data between calls. A start call saves the category, start
 * time, start origin and storage or source, and the matching stop call reads them back and sends
 * one record, so start must come before stop. Sending happens inside an AccountIdCallback: it runs
 * at once when the id is cached, otherwise only after an auth token request succeeds.
 */
package com.htc.cs.backup.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.htc.BiLogClient.BiLogger;
import com.htc.backup.oobe.OobeBase.EntryUI;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSBIHelper {
    final static Logger LOGGER = LoggerFactory.getLogger(CSBIHelper.class);
    /**
     * Bundle key read from the auth token result to get the account id.
     */
    public static final String KEY_ACCOUNT_ID = "accountId";
    /**
     * The lowercase constant names of these value enums are the strings written into the records
     * through name().
     */
    public static enum BACKUP_STORAGE_TYPE_Value{dropbox, gdrive, vdisk, unknown};
    public static enum BACKUP_SWITCH_TYPE_Value{func, schedule};
    public static enum BACKUP_SWITCH_FROM_Value{oobe, wizard, launcher, setting, na};
    public static enum BACKUP_START_FROM_Value{manual, schedule};
    /**
     * Names used as record data keys; most are prefixed with the category and an underscore, e.g.
     * "BACKUP_START_TIME", while ACCOUNT_ID, BACKUP_STORAGE_TYPE and RESTORE_FROM are used bare,
     * the last two also as preference keys.
     */
    public static enum Event{
        ACCOUNT_ID,
        BACKUP_SWITCH_TYPE,
        BACKUP_SWITCH_FROM,
        BACKUP_SWITCH_STATUS,
        START_FROM,
        START_TIME,
        END_TIME,
        STATUS,
        FAILED_STAGE,
        NETWORK_TYPE,
        CLASS_NAME,
        BACKUP_STORAGE_TYPE,
        RESTORE_FROM,
    }
    /**
     * Record category names, also used as the prefix for per-category data and preference keys.
     */
    public static enum Category{
        SWITCH,
        BACKUP,
        RESTORE,
    };

    /**
     * Defaults to SetupUI, which getBackupSwitchFromValue reports as "setting".
     */
    private static EntryUI entry = EntryUI.SetupUI;
    /**
     * Sent as RESTORE_FROM when a restore starts; empty until setRestoreDeviceMN is called.
     */
    private static String mRestoreDeviceMN = "";
    /**
     * Cached account id; empty means unknown, which makes every sender fetch it first.
     */
    static String mAccountId = "";

    public static void setEntry(EntryUI entry){
        LOGGER.debug("setEntry={}", entry);
        CSBIHelper.entry = entry;
    }

    public static void setRestoreDeviceMN(String model){
        LOGGER.debug("setRestoreDeviceMN={}", model);
        CSBIHelper.mRestoreDeviceMN = model;
    }

    /**
     * Clearing the cache makes the next sent record fetch the account id again.
     */
    public static void removeAccountId(){
        CSBIHelper.mAccountId = "";
    }

    /**
     * Sends a SWITCH record only when the status for this switch type differs from the last one
     * stored, and in setup flows only after consent was given once.
     */
    public static void backupSwitch(final Context context, final BACKUP_SWITCH_TYPE_Value type, final boolean isEnabled) {
        LOGGER.debug("backupSwitch: type={}, entry={}, status={}", type, entry, isEnabled);
        // Enabling stores a lasting consent flag; nothing in this class clears it.
        if(isEnabled){
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("acceptCSBILog", true).apply();
        }

        // During setup wizard or OOBE, a disable is reported only if the user enabled the feature
        // at some earlier point; other entries skip this check.
        if(entry == EntryUI.SetupWizard || entry == EntryUI.OOBE){
            if(isEnabled){
                //ok, got agree
            }else{
                //check the agree
                if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("acceptCSBILog", false)){
                    LOGGER.warn("no enabled before, status = false, no send BI");
                    return;
                }else{
                    //got enabled before, ok
                }
            }
        }

        // Each switch type keeps its own last status in preferences, so toggling one type never
        // suppresses a record for the other.
        String _key = "";
        if(type == BACKUP_SWITCH_TYPE_Value.func){
            _key = "lastBackupStatus";
        }else if(type == BACKUP_SWITCH_TYPE_Value.schedule){
            _key = "lastBackupScheduleStatus";
        }

        // Example: func true on a fresh install stores true and sends; func true again returns
        // here; func false then stores false and sends. The stored status is updated before
        // sending, even if the record is later never sent.
        if(!PreferenceManager.getDefaultSharedPreferences(context).contains(_key)){
            //first change, need send BI
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(_key, isEnabled).apply();
        }else{
            //already have status, check status change ot not
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(_key, false) == isEnabled){
                //the same status, not change
                LOGGER.info("same status={}, no send BI", isEnabled);
                return;
            }else{
                //save for next time check
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(_key, isEnabled).apply();
            }
        }

        final BACKUP_SWITCH_TYPE_Value value = type;
        final boolean status = isEnabled;
        // mAccountId is read when run executes, so a fetch that sets it first makes the new id
        // appear in the record.
        AccountIdCallback callback = new AccountIdCallback(){
            @Override
            public void run(){
                BiLogger.log(Category.SWITCH.name())
                    .addData(Event.ACCOUNT_ID.name(), mAccountId)
                    .addData(Event.BACKUP_SWITCH_TYPE.name(), value.name())
                    .addData(Event.BACKUP_SWITCH_FROM.name(), getBackupSwitchFromValue().name())
                    .addData(Event.BACKUP_SWITCH_STATUS.name(), status)
                    .send();
            }
        };

        // An empty id starts the asynchronous token request and the record is sent later, or not
        // at all if no account exists or the request fails; a cached id sends right away.
        if(mAccountId.isEmpty()){
            getHtcAccountId(context, false, null, callback); //just get token, get account
        }else{
            callback.run();
        }
    }

    /**
     * The storage string is saved unprefixed under BACKUP_STORAGE_TYPE for the later backupStopped
     * record.
     */
    public static void backupStarted(final Context context, final String startFrom, final String storage){
        eventStarted(context, Category.BACKUP, startFrom, Event.BACKUP_STORAGE_TYPE, storage);
    }

    public static void backupStopped(final Context context, final boolean status, final String failedStage, final String className){
        eventStopped(context, Category.BACKUP, status, failedStage, className);
    }

    /**
     * Uses the entry-derived value as the start origin and the restore device model as the source.
     */
    public static void restoreStarted(final Context context){
        eventStarted(context, Category.RESTORE, getBackupSwitchFromValue().name(), Event.RESTORE_FROM, mRestoreDeviceMN);
    }

    /**
     * The restore record is sent at most once per preferences store, since no shown code clears
     * csBIRestoreLogged.
     */
    public static void restoreStopped(final Context context, final boolean status, final String failedStage, final String className){
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("csBIRestoreLogged", false)){
            LOGGER.warn("already logged restore BI, skip");
        }else{
            eventStopped(context, Category.RESTORE, status, failedStage, className);
            // The flag is set as soon as eventStopped returns, which can be before the
            // asynchronous send or when it never happens.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("csBIRestoreLogged", true).apply();
        }
    }

    /**
     * Saves the values that eventStopped reads back, each through its own apply call.
     */
    private static void eventStarted(final Context context, final Category category, final String startFrom, final Event fromKey, final String from){
        final String fromValue = from;
        LOGGER.debug("eventStarted: category={}, startFrom={}, fromTo={}", category.name(), startFrom, fromValue);
        // Only the last started category is kept, and eventStopped uses it to choose which source
        // key to read.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("csBICategory", category.name()).apply();
        // Start time is whole seconds since the epoch, e.g. 1,234,567 ms is stored as 1,234.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(category+"_"+Event.START_TIME, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
            .apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(category+"_"+Event.START_FROM, startFrom).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(fromKey.name(), fromValue).apply();
    }

    /**
     * Reads the saved start values inside the callback, so they are read at send time and a start
     * recorded before the fetch completes will be used.
     */
    private static void eventStopped(final Context context, final Category category, final boolean status, final String failedStage, final String className){
        LOGGER.debug("eventStopped: category={}, status={}, failedStage={}, className={}", category.name(), status, failedStage, className);
        AccountIdCallback callback = new AccountIdCallback(){
            @Override
            public void run(){
                String _category = PreferenceManager.getDefaultSharedPreferences(context).getString("csBICategory", "");
                long startTime = 0;
                String startFrom = "";
                String fromKey = "";
                String fromValue = "";
                // With no recorded start, the record carries start time 0 and empty strings, and
                // its source data key is the empty string.
                if(!_category.isEmpty()){
                    startTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(category+"_"+Event.START_TIME, 0);
                    startFrom = PreferenceManager.getDefaultSharedPreferences(context).getString(category+"_"+Event.START_FROM, "");
                    // The source key follows the last started category from preferences, not the
                    // category passed in, so an interleaved start of the other kind changes it.
                    if(_category.equals(Category.BACKUP.name())){
                        fromKey = Event.BACKUP_STORAGE_TYPE.name();
                    }else if(_category.equals(Category.RESTORE.name())){
                        fromKey = Event.RESTORE_FROM.name();
                    }
                    fromValue = PreferenceManager.getDefaultSharedPreferences(context).getString(fromKey, "");
                }
                // A success record leaves out the failed stage and class name; a failure adds
                // both.
                if(status){
                    BiLogger.log(category.name())
                    .addData(Event.ACCOUNT_ID.name(), mAccountId)
                    .addData(category+"_"+Event.NETWORK_TYPE, getNetworkTypeName(context))
                    .addData(category+"_"+Event.START_TIME, startTime)
                    .addData(category+"_"+Event.START_FROM, startFrom)
                    .addData(fromKey, fromValue)
                    .addData(category+"_"+Event.STATUS, status)
                    .send();
                }else{
                    BiLogger.log(category.name())
                    .addData(Event.ACCOUNT_ID.name(), mAccountId)
                    .addData(category+"_"+Event.NETWORK_TYPE, getNetworkTypeName(context))
                    .addData(category+"_"+Event.START_TIME, startTime)
                    .addData(category+"_"+Event.START_FROM, startFrom)
                    .addData(fromKey, fromValue)
                    .addData(category+"_"+Event.STATUS, status)
                    .addData(category+"_"+Event.FAILED_STAGE, failedStage)
                    .addData(category+"_"+Event.CLASS_NAME, className)
                    .send();
                }
            }
        };

        if(mAccountId.isEmpty()){
            getHtcAccountId(context, false, null, callback); //just get token, get account
        }else{
            callback.run();
        }
    }

    /**
     * Maps the entry screen to the origin value; any entry not listed keeps "setting".
     */
    public static BACKUP_SWITCH_FROM_Value getBackupSwitchFromValue(){
        LOGGER.debug("BACKUP_SWITCH_FROM_Value, entry={}", entry);
        BACKUP_SWITCH_FROM_Value value = BACKUP_SWITCH_FROM_Value.setting;
        switch(entry){
            case OOBE :
                value = BACKUP_SWITCH_FROM_Value.oobe;
                break;
            case SetupWizard :
                value = BACKUP_SWITCH_FROM_Value.wizard;
                break;
            case SetupUI :
                value = BACKUP_SWITCH_FROM_Value.setting;
                break;
            case AppIcon :
                value = BACKUP_SWITCH_FROM_Value.launcher;
                break;
            case NA :
                value = BACKUP_SWITCH_FROM_Value.na;
                break;
            default :
                break;
        }
        return value;
    }

    /**
     * Storage solutions not listed map to unknown; a null storage throws NullPointerException at
     * the switch.
     */
    public static BACKUP_STORAGE_TYPE_Value getStorageType(StorageSolution storage){
        BACKUP_STORAGE_TYPE_Value type = BACKUP_STORAGE_TYPE_Value.unknown;
        switch(storage){
            case VDISK:
                type = BACKUP_STORAGE_TYPE_Value.vdisk;
                break;
            case DROPBOX:
                type = BACKUP_STORAGE_TYPE_Value.dropbox;
                break;
            case GDRIVE:
                type = BACKUP_STORAGE_TYPE_Value.gdrive;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Returns the type name of the active network, or an empty string when none is active.
     */
    static String getNetworkTypeName(Context context){
        String name = "";
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if(mWifi != null){
            LOGGER.debug("getNetworkTypeName={}", mWifi.getTypeName());
            name = mWifi.getTypeName();
        }
        return name;
    }

    /**
     * Builds a JSON-like string in keySet order, e.g. {"a":"1","b":"x"}; values are converted with
     * string concatenation and not escaped, and a null or empty bundle gives {}.
     */
    public static String dumpBundle(Bundle bundle){
        String s = "{";
        if(bundle != null){
            Iterator<String> iterator = bundle.keySet().iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                s = s + "\"" + key + "\":\"" + bundle.get(key) + "\"";
                if(iterator.hasNext()){
                    s = s + ",";
                }
            }
        }
        return s + "}";
    }

    /**
     * run is called once the account id is known, either at once from the cache or from the token
     * callback.
     */
    public interface AccountIdCallback{
        void run();
    }

    static void setAccountId(String accountId){
        mAccountId = accountId;
    }

    /**
     * Requests a "default" auth token for the first "com.htc.cs" account and takes the account id
     * from the result bundle before running the callback.
     */
    public static void getHtcAccountId(Context context, boolean invalidate, String tokenType, final AccountIdCallback callback){
        AccountManager accountManager = AccountManager.get(context);

        if(context == null){
            LOGGER.error("getHtcAccountId get context null");
            return;
        }

        if(accountManager == null){
            LOGGER.error("getHtcAccountId get accountManager null");
            return;
        }

        // With several accounts of this type, only the first is used.
        Account[] accountArr = accountManager.getAccountsByType("com.htc.cs");

        // With no account, the callback is never run, so the pending record is dropped.
        if(accountArr == null || accountArr.length < 1){
            LOGGER.warn("no htc account login");
        }else{
            try{
                final AccountManager manager = accountManager;
                final Account[] accounts = accountArr;
                // The request is asynchronous with a null handler, so AccountManager delivers the
                // result on the main thread; the first attempt has notifyAuthFailure true.
                accountManager.getAuthToken(accountArr[0], "default", null, true, new AccountManagerCallback<Bundle>(){
                    @Override
                    public void run(AccountManagerFuture<android.os.Bundle> future){
                        try{
                            Bundle result = future.getResult();
                            // Debug logging uses a copy with the token removed, leaving the result
                            // bundle intact.
                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                // the auth token itself is kept out of the log
                                Bundle logged = new Bundle(result);
                                logged.remove(AccountManager.KEY_AUTHTOKEN);
                                LOGGER.info("token result="+ dumpBundle(logged));
                            }
                            // When the result lacks a token, the request is retried once with
                            // notifyAuthFailure false.
                            if(!result.containsKey(AccountManager.KEY_AUTHTOKEN)){
                                //try again
                                LOGGER.debug("no authToken, retry");
                                manager.getAuthToken(accounts[0], "default", null, false, new AccountManagerCallback<Bundle>(){
                                    @Override
                                    public void run(AccountManagerFuture<android.os.Bundle> future){
                                        try{
                                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
                                                // the auth token itself is kept out of the log
                                                Bundle logged = new Bundle(future.getResult());
                                                logged.remove(AccountManager.KEY_AUTHTOKEN);
                                                LOGGER.info("retry token result="+ dumpBundle(logged));
                                            }
                                            // The retry reads the account id whether or not it
                                            // obtained a token, and runs the callback even when
                                            // the id is null, leaving the cache as it was.
                                            String accountId = future.getResult().getString(KEY_ACCOUNT_ID);
                                            if(accountId != null){
                                                setAccountId(accountId);
                                            }
                                            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.info("retry get account id="+accountId);
                                            callback.run();
                                        }catch(OperationCanceledException e){
                                            LOGGER.error("OperationCanceledException e1={}", e);
                                        }catch(AuthenticatorException e){
                                            LOGGER.error("AuthenticatorException e1={}", e);
                                        }catch(IOException e){
                                            LOGGER.error("IOException e1={}", e);
                                        }
                                    }
                                }, null);
                            }else{
                                // A null id leaves the cache untouched, so the record goes out
                                // with the previous, possibly empty, id.
                                String accountId = result.getString(KEY_ACCOUNT_ID);
                                if(accountId != null){
                                    setAccountId(accountId);
                                }
                                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) LOGGER.info("get account id="+accountId);
                                callback.run();
                            }
                        }catch(OperationCanceledException e){
                            LOGGER.error("OperationCanceledException e2={}", e);
                        }catch(AuthenticatorException e){
                            LOGGER.error("AuthenticatorException e2={}", e);
                        }catch(IOException e){
                            LOGGER.error("IOException e2={}", e);
                        }
                    }
                }, null);
            }catch(Exception e) {
                LOGGER.error("catch Exception:"+e, e);
            }
        }
    }
}
