/*
 * Runs as a queued background service that stores log lines in SQLite and uploads them over HTTPS.
 * Callers start it with one of three actions. Add-log inserts a row and may arm a repeating alarm.
 * Send-log, fired by that alarm or sent with the flush-all extra, uploads every environment's rows
 * in batches. Force-flush posts one newest-first batch for BiLogger.environment. Before any
 * upload, getConfig loads a server config into static fields that control compression, batch
 * limits, screen and Wi-Fi gates, dev routing and the alarm switch. packLogContent builds each
 * batch, postLogPackage sends it, and the batch's rows are deleted only after HTTP 200.
 */
package com.htc.BiLogClient;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BiLogUploadService extends IntentService {

    private static final String TAG = "[CSBICLIENT][v12][" + BiLogUploadService.class.getSimpleName()+"]";

    /**
     * Created in onCreate, so onHandleIntent, which runs on the worker thread, can use it.
     */
    private BiLogDBHandler dbHandler;

    // config
    private static boolean isAlarmOn = false;
    /**
     * These statics start at built-in defaults and are overwritten on each successful config
     * parse. Being static, they outlive a single service instance, so a later intent in the same
     * process runs with the values from the last parse.
     */
    private static boolean isCompress = true;
    private static boolean isDev = false;
    /**
     * Expiry deadline on the SystemClock.elapsedRealtime clock, in ms. The value 0 means nothing
     * has been loaded in this process yet, which makes getConfig first try the copy saved in
     * shared preferences.
     */
    private static long configExpireTime = 0;
    /**
     * Maps an environment tag to a full upload base URL. getLogUrl appends the suffix straight
     * onto the mapped value, with no API_LOG in between.
     */
    private static JSONObject environmentMapping = null;
    /**
     * Character budget for one batch. It also caps a single log: onHandleIntent only stores
     * content shorter than packageSize-1 characters.
     */
    private static int packageSize = 20480;
    private static int packageLine = 20;
    /**
     * Used by canSendLog. The flush-all path skips the screen check but still has to pass the
     * network check.
     */
    private static boolean screenOffOnly = true;
    private static boolean wifiOnly = true;



    private static final String PRODUCTION_URL = "https://bi-log.example";
    private static final String DEV_URL = "https://bi-log-dev.example";
    private static final String API_INIT = "/init/";
    private static final String API_LOG = "/log/";

    static final String ACTION_ADD_LOG = "com.htc.BiLogClient.ACTION_ADD_LOG";
    static final String ACTION_SEND_LOG = "com.htc.BiLogClient.ACTION_SEND_LOG";
    static final String ACTION_FORCE_FLUSH = "com.htc.BiLogClient.ACTION_FORCE_FLUSH";
    static final String EXTRA_LOG_CONTENT = "log_content";
    static final String EXTRA_LOG_ENVIRONMENT = "log_environment";
    static final String EXTRA_IS_FLUSH_ALL = "is_flushall";

    /**
     * Appended to the log URL, so the server receives regular sends and forced flushes on
     * different paths.
     */
    private static final String SUFFIX_SEND = "s/";
    private static final String SUFFIX_FLUSH = "f/";
    /**
     * Compared with level/scale as a fraction. For example, level 25 of scale 100 gives 0.25 and
     * fails, while 31 of 100 gives 0.31 and passes.
     */
    private static final float MIN_BATTERY_LEVEL = (float)0.3;
    /**
     * setAlarm uses this as an absolute ELAPSED_REALTIME time, 15 minutes after boot, not 15
     * minutes from now. Once the device has been up longer than that, the first alarm is already
     * due; repeats then follow every ALARM_INTERVAL (30 minutes).
     */
    private static final long ALARM_TRIGGER_AT = 15 * 60 * 1000;
    private static final long ALARM_INTERVAL = 30 * 60 * 1000;

    // config response field name definition
    private static final String CONFIG_VERSION = "version";
    /**
     * Keys read from the init response. getConfig uses the throwing JSONObject getters, so a
     * missing key makes it return false. Fields assigned before that key keep their new values.
     */
    private static final String CONFIG_URL = "url";
    private static final String CONFIG_COMPRESS = "compress";
    private static final String CONFIG_PACKAGE_SIZE = "package_size";
    private static final String CONFIG_PACKAGE_LINE = "package_line";
    /**
     * Also a preferences key, holding the last config lifetime in ms.
     */
    private static final String CONFIG_EXPIRE_TIME = "expire_time";
    /**
     * Preferences key for the wall-clock deadline in ms, so a saved config can be reused after the
     * process restarts.
     */
    private static final String CONFIG_EXPIRE_EPOCH = "expire_epoch";
    private static final String CONFIG_SCREEN_OFF_ONLY = "screen_off_only";
    private static final String CONFIG_WIFI_ONLY = "wifi_only";
    /**
     * Preferences key for the raw init response text, which is parsed again when the saved config
     * is reused.
     */
    private static final String CONFIG_ORIGINAL_STRING = "server_response_string";
    private static final String CONFIG_DEV_APPID = "dev_app_id";

    /**
     * Both a response key and a preferences key. getConfig writes the value to SHAREDPREF_NAME
     * only when it differs from the stored one.
     */
    static final String CONFIG_DISABLE_ALARM = "disable_alarm";

    static final String SHAREDPREF_NAME = "com.htc.BiLogClient";

    /**
     * Used both as the name of a preferences file and as the boolean key inside that file.
     */
    static final String SHOW_USER_AGREE_DIALOG = "show_user_agree_dialog";
    static final String DEFAULT_USER_AGREEMENT = "default_user_agreement";
    /**
     * Key in SHAREDPREF_NAME: the BI log server's address, PRODUCTION_URL when unset.
     */
    static final String SERVER_URL = "server_url";

    /**
     * IntentService requires a name, which it gives to its worker thread. The no-argument
     * constructor is what the system calls when it creates the service.
     */
    public BiLogUploadService() {
        super("BiLogUploadService");
    }

    /**
     * The result is true unless the dialog flag is true and DEFAULT_USER_AGREEMENT is false. The
     * two values come from two different preference files. With nothing stored, both default to
     * true, so the result is true. If the dialog flag is false, the result is true whatever the
     * default says. Dialog true with default false gives false.
     */
    static boolean getUserAgreementFlag(Context context) {
        boolean retFlag = true;
        SharedPreferences showDialogShared = context.getSharedPreferences(SHOW_USER_AGREE_DIALOG, context.MODE_PRIVATE);
        boolean showDialog = showDialogShared.getBoolean(SHOW_USER_AGREE_DIALOG,true);

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHAREDPREF_NAME, context.MODE_PRIVATE);
        if (showDialog) {
            boolean defaultFlag = sharedPreferences.getBoolean(DEFAULT_USER_AGREEMENT, true);
            retFlag = defaultFlag;
        }

        return retFlag;
    }

    @Override
    public IBinder onBind(Intent i) {
        DebugLog.d(TAG, "onBind()");
        return super.onBind(i);
    }

    @Override
    public void onCreate() {
        DebugLog.d(TAG, "onCreate()");
        dbHandler = new BiLogDBHandler(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        DebugLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * This and the nearby lifecycle overrides only add debug logging before deferring to
     * IntentService. IntentService queues each intent and hands them one at a time to
     * onHandleIntent.
     */
    @Override
    public void onStart(Intent intent,int startid) {
        DebugLog.d(TAG, "onStart()");
        super.onStart(intent, startid);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        DebugLog.d(TAG, "onStartCommand()");
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    public void setIntentRedelivery(boolean value) {
        DebugLog.d(TAG, "setIntentRedelivery()");
        super.setIntentRedelivery(value);
    }

    /**
     * Checks gates in this order: the screen must be off (only when screenOffOnly is set and
     * ignoreSafeGuard is false); there must be a connected network, which must be Wi-Fi when
     * wifiOnly is set; and the device must be charging with the level above MIN_BATTERY_LEVEL.
     * ignoreSafeGuard skips the screen and battery checks but never the network check. A null
     * system service counts as "cannot send".
     */
    private boolean canSendLog(boolean ignoreSafeGuard) {
        if (!ignoreSafeGuard) {
            if (screenOffOnly) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if(pm==null) {
                    DebugLog.d(TAG, "Cannot send log now because PowerManager is null so we don't know whether the screen is on or off");
                    return false;
                }
                if(pm.isScreenOn()) {
                    DebugLog.d(TAG, "Cannot send log now because screen is on");
                    return false;
                }
            }
        }

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr==null) {
            DebugLog.d(TAG,"Cannot send log now because ConnectivityManager is null so we don't know the network status");
            return false;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        // With wifiOnly set, a connected mobile network still counts as restricted. For example,
        // TYPE_MOBILE makes isRestricted true even when isConnected is true.
        boolean isRestricted = wifiOnly && (networkInfo==null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI);
        if(!isConnected || isRestricted) {
            DebugLog.d(TAG,"Cannot send log now because "+( (wifiOnly)? "wifi" : "network")+" is unavailable");
            return false;
        }

        if (ignoreSafeGuard || isBatteryStatusOkToSend(true)) {
            return true;
        }

        return false;
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the last
     * battery intent without subscribing. Charging means status CHARGING or FULL. With
     * checkBatteryLevel false, charging alone is enough.
     */
    private boolean isBatteryStatusOkToSend(boolean checkBatteryLevel)
    {
        Intent intent = registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Are we charging?
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        // Get battery level
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Example: level 80 on scale 100 gives 0.8, which is above 0.3.
        float batteryPct = (float)level/scale;

        boolean result = isCharging && (!checkBatteryLevel || (batteryPct > MIN_BATTERY_LEVEL)) ;

        if(!result)
        {
            DebugLog.d(TAG,"Cannot send log now because currently is not charging or battery level is too low");
        }

        return result;
    }

    /**
     * Resolves the config in one of three ways. On first use in the process, it adopts the saved
     * response if its wall-clock deadline is still ahead. While the in-memory deadline is ahead,
     * it only trims the stored lifetime. Otherwise it posts appID to the init endpoint along with
     * the current row count and parses the reply. It returns false on a non-200 response or any
     * exception, and true otherwise.
     */
    private boolean getConfig(String appID) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
        long uptime = SystemClock.elapsedRealtime();

        long epoch = 0;
        String res = "";
        boolean useSavedConfig = false;

        if(configExpireTime == 0)
        {
            long currentDeviceEpoch = System.currentTimeMillis();

            epoch = sharedPreferences.getLong(CONFIG_EXPIRE_EPOCH, 0);
            long sharedPrefRemainingTime = epoch - currentDeviceEpoch;
            if(sharedPrefRemainingTime > 0) {
                res = sharedPreferences.getString(CONFIG_ORIGINAL_STRING,"");
                long originExpireTime = sharedPreferences.getLong(CONFIG_EXPIRE_TIME, 0);
                // The remaining time is capped at the stored lifetime. For example, a saved epoch
                // 10 minutes ahead with a 60-minute lifetime gives uptime+10 min. An epoch 90
                // minutes ahead, as after the wall clock has been set back, gives uptime+60 min.
                configExpireTime = (sharedPrefRemainingTime > originExpireTime)? originExpireTime + uptime : uptime + sharedPrefRemainingTime;
                useSavedConfig = true;
                DebugLog.d(TAG,"use config stored in shared preference, expire = "+(configExpireTime-uptime) +" , content = "+res);
            }
        }

        // A saved config that was just loaded skips this branch, so its text is parsed in the else
        // block below without any network call.
        if( uptime < configExpireTime && !useSavedConfig)
        // config not expired yet
        {
            long originExpireTime = sharedPreferences.getLong(CONFIG_EXPIRE_TIME, 0);
            long remainingTime = configExpireTime - uptime;
            // Example: stored lifetime 3,600,000 ms and 1,000,000 ms left. The stored value
            // becomes 1,000,000, so a later restart caps the reused config at that much.
            if( remainingTime < originExpireTime)
            {
                // still valid config, but server side probably expected to return a new value earlier than expire_time from the previous response
                // so we overwrite here
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(CONFIG_EXPIRE_TIME, remainingTime);
                editor.apply();
                DebugLog.d(TAG,"Config still valid, update expire time in shared preference to "+remainingTime);
            }

        }
        else
        {
            try
            {
                if(!useSavedConfig)
                {
                    // send the number of stored logs to the server,
                    // server may return different config value base on this information
                    String logCountQuery = "select count(*) from "+BiLogDBHandler.TABLE_TRANS;
                    SQLiteDatabase db = dbHandler.getReadableDatabase();
                    Cursor cursor = db.rawQuery(logCountQuery, null);
                    // count(*) always returns exactly one row, so the cursor can be read without
                    // checking moveToFirst.
                    cursor.moveToFirst();
                    int logCount = cursor.getInt(0);
                    cursor.close();
                    // Example: with 37 stored rows, the request goes to
                    // getServerUrl()+"/init/37/", and the body is the appID bytes.
                    HttpsURLConnection urlConnection = httpsPost(getServerUrl() + API_INIT + logCount + "/", (appID).getBytes());

                    if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK){
                        DebugLog.d(TAG,"fail to get config, response code = "+urlConnection.getResponseCode());
                        urlConnection.disconnect();
                        return false;
                    }

                    res = "";
                    Scanner in = new Scanner(urlConnection.getInputStream());

                    // Lines are joined without separators. That is harmless for JSON, where
                    // newlines are only whitespace.
                    while (in.hasNextLine())
                        res += in.nextLine();
                    in.close();
                    urlConnection.disconnect();
                    DebugLog.d(TAG,"get config response from server = "+res);
                }

                JSONObject jsonObject = new JSONObject(res);
                isCompress = jsonObject.getBoolean(CONFIG_COMPRESS);
                environmentMapping = jsonObject.getJSONObject(CONFIG_URL);

                long expireTime = jsonObject.getLong(CONFIG_EXPIRE_TIME);
                long now = SystemClock.elapsedRealtime();
                // a freshly fetched config is stored in shared preference
                if(!useSavedConfig)
                {
                    // expire_time arrives in seconds. For example, 3600 gives a deadline of
                    // now+3,600,000 ms. The same lifetime is stored in ms, and a wall-clock epoch
                    // 3,600,000 ms from now is stored with it.
                    configExpireTime = now + expireTime*1000;

                    // save config to shared preference
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(CONFIG_ORIGINAL_STRING,res);
                    editor.putLong(CONFIG_EXPIRE_TIME, expireTime*1000); // convert to ms
                    epoch = (expireTime*1000) + System.currentTimeMillis(); // from second to ms
                    editor.putLong(CONFIG_EXPIRE_EPOCH, epoch);
                    editor.apply();
                }

                // apps listed as dev apps, or a config version below 12, use the dev server
                int version = jsonObject.getInt(CONFIG_VERSION);
                JSONArray devIdArray = jsonObject.getJSONArray(CONFIG_DEV_APPID);
                String packageName = getApplicationContext().getPackageName();
                for(int i=0; i<devIdArray.length();i++)
                {
                    if(packageName.equals(devIdArray.getString(i)))
                    {
                        isDev = true;
                        break;
                    }
                }

                isDev = isDev || (version < 12);

                packageSize = jsonObject.getInt(CONFIG_PACKAGE_SIZE);
                packageLine = jsonObject.getInt(CONFIG_PACKAGE_LINE);
                screenOffOnly = jsonObject.getBoolean(CONFIG_SCREEN_OFF_ONLY);
                wifiOnly = jsonObject.getBoolean(CONFIG_WIFI_ONLY);

                boolean disable_alarm = jsonObject.getBoolean(CONFIG_DISABLE_ALARM);
                // True when the stored flag, which defaults to false, already equals the server
                // value. For example, nothing stored and the server sending true counts as a
                // change, so true is written.
                boolean alarm_no_change = !(sharedPreferences.getBoolean(CONFIG_DISABLE_ALARM, false) != disable_alarm);

                // save to shared preference only if there's change
                if(!alarm_no_change)
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(CONFIG_DISABLE_ALARM, disable_alarm);
                    editor.apply();
                }

                // for debug
                DebugLog.d(TAG,"is compress = "+isCompress+", isDev = "+isDev +", screen off only = "+screenOffOnly+", wifi only = "+wifiOnly+" , disable alarm = "+disable_alarm);
                DebugLog.d(TAG,"env mapping : "+environmentMapping.toString());
                DebugLog.d(TAG,"now = "+now+" ,expire time = "+configExpireTime+" ,diff = "+(configExpireTime-now));
                DebugLog.d(TAG,"Package limit: max size = "+packageSize+", max line = "+packageLine);

                return true;
            }
            catch(Exception e)
            {
                DebugLog.e(TAG,"Exception on getConfig()",e);

                return false;
            }
        }

        // Reached only while the in-memory config is still valid; the static fields already hold
        // its values.
        return true;
    }

    /**
     * Uses the first tag that is not "default" as the appID for the init request. For example,
     * ["default","appA"] sends "appA". Only when every tag is "default", or the list is empty, is
     * "default" sent.
     */
    private boolean getConfig(ArrayList<String> environments) {
        for (int i = 0; i < environments.size(); i++) {
            if(!"default".equals(environments.get(i)))
                return getConfig(environments.get(i));
        }
        return getConfig("default");
    }


    private String getServerUrl() {
        // Read on every call, so a new SERVER_URL value takes effect from the next request.
        return getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE).getString(SERVER_URL, PRODUCTION_URL);
    }

    /**
     * Dev mode gives DEV_URL+"/log/"+suffix. A mapped tag gives the mapped value plus the suffix.
     * Anything else gives getServerUrl()+"/log/"+suffix. For example, in production with no
     * mapping and SUFFIX_SEND, the result is getServerUrl()+"/log/s/".
     */
    private String getLogUrl(String environmentTag, String suffix) throws JSONException
    {
        String res;

        if(isDev)
            res = DEV_URL+API_LOG+suffix;
        else
        {
            if(environmentMapping!=null && environmentMapping.has(environmentTag))
                res = environmentMapping.getString(environmentTag)+suffix;
            else
                res = getServerUrl()+API_LOG+suffix;
        }

        return res;
    }

    /**
     * Packs rows of one environment in timestamp order and fills sendRowIds with exactly the
     * packed ids. It stops at packageLine rows, or before a later row that would bring the character
     * total to packageSize or more. It returns null only when the environment has no rows.
     */
    private byte[] packLogContent(String environment, String sortOrder, ArrayList<Long> sendRowIds) throws IOException
    {
        byte[] ret = null;

        SQLiteDatabase db = dbHandler.getReadableDatabase();

        Cursor cursor = db.query(BiLogDBHandler.TABLE_TRANS, // a. table
                null, // b. column names
                BiLogDBHandler.COLUMN_ENVIRONMENT + "=?",
                new String[]{environment},
                null, // e. group by
                null, // f. having
                BiLogDBHandler.COLUMN_TIMESTAMP + " " + sortOrder // g. order by
        );

        if(cursor != null && cursor.getCount() > 0 )
        {
            DebugLog.d(TAG,"Total record count : "+cursor.getCount());
            cursor.moveToFirst();
            long id;
            int aggregateLength = 0;
            String record;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            OutputStream outputStream;
            // Both streams wrap byteStream. The close below is what flushes the buffer and, with
            // gzip, writes the trailer, so it must happen before toByteArray.
            if (isCompress) {
                outputStream = new GZIPOutputStream(byteStream);
            } else {
                outputStream = new BufferedOutputStream(byteStream);
            }

            // Cleared so the list ends up holding only this batch's ids, which postLogPackage
            // deletes on success.
            sendRowIds.clear();

            while( !cursor.isAfterLast() && sendRowIds.size() < packageLine) {
                id = cursor.getLong(cursor.getColumnIndex(BiLogDBHandler.COLUMN_ROWID));
                record = cursor.getString(cursor.getColumnIndex(BiLogDBHandler.COLUMN_CONTENT)) + "\n";
                // The first row is always taken, even if it alone reaches packageSize, so a
                // returned batch is never empty. Example with packageSize 20480 and rows of 1500
                // characters: 13 rows total 19500, a 14th would make 21000 ≥ 20480, so the batch
                // holds 13.
                if(!sendRowIds.isEmpty() && aggregateLength + record.length()>= packageSize )
                    break;

                // getBytes() uses the platform charset, so for non-ASCII text the bytes written
                // can exceed aggregateLength, which counts characters.
                outputStream.write(record.getBytes());
                sendRowIds.add(id);
                aggregateLength += record.length();
                cursor.moveToNext();
            }

            cursor.close();
            outputStream.close();
            DebugLog.d(TAG,"number of log to be sent = "+sendRowIds.size());
            DebugLog.d(TAG,"uncompressed size = "+aggregateLength);
            if (isCompress) {
                DebugLog.d(TAG, "compressed size = " + byteStream.size());
            }

            ret = byteStream.toByteArray();
            byteStream.close();
        }

        // Closes the cursor on the path where the query returned no rows.
        if((cursor != null) && (!cursor.isClosed()))
        {
            cursor.close();
        }
        return ret;
    }

    /**
     * Fixed-length streaming must be set before the output stream is opened, and exactly
     * postData.length bytes are then written. The connection comes back with the body sent but the
     * response unread. The caller reads the status and disconnects.
     */
    private HttpsURLConnection httpsPost(String urlString, byte[] postData) throws IOException {

        DebugLog.d(TAG, "Https post to : " + urlString);

        URL url = new URL(urlString);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setFixedLengthStreamingMode(postData.length);
        urlConnection.setRequestProperty("Content-Type", "application/gzip");

        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        out.write(postData);
        out.close();
        return urlConnection;
    }

    private boolean postLogPackage(String environment,byte[] logPackage, ArrayList<Long> sentRowIds, String suffix) throws IOException, JSONException {
        boolean allDataSentSuccessfully = false;

        String url = getLogUrl(environment, suffix);
        HttpsURLConnection connection = httpsPost(url, logPackage);
        int response;
        try {
            // getResponseCode waits for the server's reply. The finally block disconnects even
            // when reading the status throws.
            response = connection.getResponseCode();
        } finally {
            connection.disconnect();
        }

        DebugLog.d(TAG,"Response Code when posting log package : "+response);

        if(response == HttpsURLConnection.HTTP_OK)
        {
            // delete the sent records from db
            String idStr = "";
            // Builds a comma list, so ids [5,6,7] give "_ID IN (5,6,7)". The list is never empty
            // here, because packLogContent returns a package only after adding at least one id.
            for(int i =0 ;i<sentRowIds.size();i++ ){
                if(i>0) idStr +=",";

                idStr += sentRowIds.get(i);
            }

            SQLiteDatabase db=dbHandler.getWritableDatabase();
            db.delete(BiLogDBHandler.TABLE_TRANS, BiLogDBHandler.COLUMN_ROWID + " IN ("+ idStr + ")", null);

            allDataSentSuccessfully = true;
        }
        else
        {
            // On a non-200 response the rows stay in the table and are sent again on a later
            // attempt.
            DebugLog.d(TAG,"Response Code is not 200, stop sending");
        }

        return allDataSentSuccessfully;
    }

    static void setAlarm(Context context, boolean enabled) {

        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if(am == null) {
            DebugLog.d(TAG, "Set alarm fail because AlarmManager is null");
            return;
        }
        Intent i = new Intent(context, BiLogUploadService.class);
        i.setAction(ACTION_SEND_LOG);
        // The intent and request code 0 are the same for enabling and cancelling, so cancel
        // matches the PendingIntent that was registered. FLAG_UPDATE_CURRENT plus the same match
        // makes re-arming replace the existing alarm rather than add a second one.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if(enabled){
            // ELAPSED_REALTIME does not wake the device; a due alarm is delivered when the device
            // is next awake.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, ALARM_TRIGGER_AT, ALARM_INTERVAL, pi);
            isAlarmOn = true;
            DebugLog.d(TAG, "alarm is set");
        }
        else {
            am.cancel(pi);
            // isAlarmOn is a process-wide static, so after a process restart it reads false even
            // if an alarm is still registered. The next qualifying add then re-arms it.
            isAlarmOn = false;
            DebugLog.d(TAG, "alarm cancelled");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.d(TAG, "onHandleIntent()");
        Context context = this;

        if(intent == null || intent.getAction()==null)
            return;

        // When the flag is false, every action is dropped, including add-log, so nothing is
        // stored.
        boolean userAgreementFlag = getUserAgreementFlag(context);
        if (!userAgreementFlag) {
            return;
        }

        String action= intent.getAction();
        // Add-log needs both extras. Without them the intent matches none of the branches below
        // and nothing happens.
        if( ACTION_ADD_LOG.equals(action) && intent.hasExtra(EXTRA_LOG_CONTENT) && intent.hasExtra(EXTRA_LOG_ENVIRONMENT)) {

            String logContent = intent.getStringExtra(EXTRA_LOG_CONTENT);

            // Example: with packageSize 20480, content of up to 20478 characters is stored.
            if(logContent.length() < (packageSize-1))
            {
                SQLiteDatabase db=dbHandler.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(BiLogDBHandler.COLUMN_TIMESTAMP, System.currentTimeMillis());
                contentValues.put(BiLogDBHandler.COLUMN_ENVIRONMENT, intent.getStringExtra(EXTRA_LOG_ENVIRONMENT));
                contentValues.put(BiLogDBHandler.COLUMN_CONTENT, logContent);
                // insert returns -1 on failure. After each insert, the trigger may delete the
                // oldest row.
                long rowid = db.insert(BiLogDBHandler.TABLE_TRANS, null, contentValues);

                DebugLog.d(TAG, "add log to db, rowid = "+rowid);

                // The alarm is armed only while charging above the minimum level; otherwise the
                // log waits for a later add or an explicit send.
                if(!isAlarmOn && isBatteryStatusOkToSend(true)) {
                    setAlarm(context,true);
                }
            }
            else
            {
                DebugLog.e(TAG,"The log is too long ("+logContent.length() +"). The maximum length is "+(packageSize-1) );
            }

        }
        else if (ACTION_FORCE_FLUSH.equals(action)) {
            DebugLog.d(TAG, "force flush");
            // Forced flush posts a single newest-first batch. It skips the canSendLog gates and
            // ignores the post result, so rows beyond one batch stay stored.
            if (getConfig(BiLogger.environment)) {
                try {
                    ArrayList<Long> sentRowIds = new ArrayList<>();
                    byte[] content = packLogContent(BiLogger.environment, "DESC", sentRowIds);
                    if (null != content) {
                        postLogPackage(BiLogger.environment, content, sentRowIds, SUFFIX_FLUSH);
                    }
                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException on flush ", e);
                } catch (JSONException e) {
                    DebugLog.e(TAG, "JSONException on flush ", e);
                }
            }
        }
        else if(ACTION_SEND_LOG.equals(action)){
            boolean isFlushAll = false;
            if (intent.hasExtra(EXTRA_IS_FLUSH_ALL)) {
                isFlushAll = intent.getBooleanExtra(EXTRA_IS_FLUSH_ALL, false);
            }

            if (isFlushAll) {
                DebugLog.d(TAG, "flush all");
            } else {
                DebugLog.d(TAG, "send log");

                // A plain send only needs charging here. The level check comes later in
                // canSendLog, which runs before each batch.
                if (!isBatteryStatusOkToSend(false)) {
                    // if we're not charging, don't send and cancel alarm
                    DebugLog.d(TAG, "we're not charging now, don't send and cancel alarm");
                    setAlarm(context, false);
                    return;
                }
            }

            SQLiteDatabase db = dbHandler.getReadableDatabase();
            // distinct=true returns each environment tag once, giving the list of environments to
            // drain.
            Cursor cursor = db.query(true,
                    BiLogDBHandler.TABLE_TRANS,// table
                    new String[]{BiLogDBHandler.COLUMN_ENVIRONMENT} ,// column names
                    null,// where
                    null,
                    null, // group by
                    null, // having
                    null, // order by
                    null  // limit
            );

            if(cursor != null && cursor.getCount() > 0)
            {
                ArrayList<String> environmentList = new ArrayList<>();
                cursor.moveToFirst();
                while( !cursor.isAfterLast()) {
                    environmentList.add(cursor.getString(cursor.getColumnIndex(BiLogDBHandler.COLUMN_ENVIRONMENT)));
                    cursor.moveToNext();
                }
                cursor.close();

                // If getConfig fails, nothing is sent and the alarm stays set, so a later alarm
                // retries.
                if (environmentList.size() > 0 && getConfig(environmentList)) {
                    boolean allDataSentSuccessfully = true;
                    for (int i = 0; i < environmentList.size() && allDataSentSuccessfully; i ++) {
                        // send packages of this environment until none is left
                        boolean hasMoreContent = true;
                        while (allDataSentSuccessfully && hasMoreContent) {
                            try {
                                // Gates are checked again before every batch. If the screen turns
                                // on or Wi-Fi drops partway, the loops stop, and the alarm is left
                                // running for a retry.
                                allDataSentSuccessfully = canSendLog(isFlushAll);
                                if (allDataSentSuccessfully) {
                                    ArrayList<Long> sentRowIds = new ArrayList<>();
                                    byte[] content = packLogContent(environmentList.get(i), "ASC", sentRowIds);
                                    if (null != content) {
                                        allDataSentSuccessfully = postLogPackage(environmentList.get(i), content, sentRowIds, SUFFIX_SEND);
                                    } else {
                                        hasMoreContent = false;
                                    }
                                }
                            } catch (IOException e) {
                                allDataSentSuccessfully = false;
                                DebugLog.e(TAG, "IOException on send ", e);
                            } catch (JSONException e) {
                                allDataSentSuccessfully = false;
                                DebugLog.e(TAG, "JSONException on send ", e);
                            }
                        }
                    }
                    // Only a fully drained table cancels the alarm on a plain send. Flush-all
                    // leaves the alarm as it was.
                    if (allDataSentSuccessfully) {
                        if (isFlushAll) {
                            DebugLog.d(TAG, "All log has been flushed successfully");
                        } else {
                            DebugLog.d(TAG, "All log has been sent successfully; cancelling alarm");
                            setAlarm(context, false);
                        }
                    }
                }

            }
            else
            {
                if (isFlushAll) {
                    DebugLog.d(TAG, "No log to be sent for now; flush_all does nothing.");
                } else {
                    DebugLog.d(TAG, "No log to be sent for now; cancelling alarm");
                    setAlarm(context, false);
                }
            }
            // Closes the cursor on the path where the distinct query returned no rows.
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

        }
    }
}
