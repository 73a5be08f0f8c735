package com.htc.BiLogClient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state is set once by init(); instances are throwaway builders that collect fields and
 * hand them to BiLogUploadService as one JSON string.
 */
public final class BiLogger {

	static final String DEBUG_TAG = "CSBICLIENT";

	private static final String KEY_ANDROID_ID = "android_id";

	private static final String KEY_ANDROID_VERSION = "sdk_int";

	private static final String KEY_APPID = "app_id";

	// default key names of sending log data
	private static final String KEY_APPVERSION = "app_version";

	private static final String KEY_CATEGORY = "category";

	private static final String KEY_DEVICE = "device";

	private static final String KEY_ENVIRONMENT = "environment";

	private static final String KEY_LOCALE = "locale";

	private static final String KEY_MANUFACTURER = "manufacturer";

	private static final String KEY_MODEL = "model";

	private static final String KEY_SERIAL_NUM = "serial_num";

	private static final String KEY_TIMESTAMP = "timestamp";

	private static final String KEY_VERSION = "version";

	public static final int VERSION = 12;

    /**
     * The default category used for {@link #obtain()} method.
     */
    private static final String DEFAULT_CATEGORY = "DefaultCategory";

    /**
     * Default environment value
     */
    static final String DEFAULT_ENVIRONMENT = "default";
    
    /**
     * Evaluates to "[CSBICLIENT][v12][BiLogger]" and follows DEBUG_TAG and VERSION if either
     * changes.
     */
    private static final String TAG = new StringBuilder().append("[").append(DEBUG_TAG).append("][v").append(VERSION).append("][")
            .append(BiLogger.class.getSimpleName()).append("]").toString();
    private static int logVersion;
    private static String defaultAppId;
	// environment string
	static String environment = DEFAULT_ENVIRONMENT;
	// application context
	private static Context applicationContext = null;
	
    private String mCategory;
    private String mAppId;
    /**
     * -1 means "not set"; send() then stamps the current time in seconds.
     */
    private long mTimestamp = -1;
    private JSONObject mLogContent;

	private BiLogger(String category) {
		this.mLogContent = new JSONObject();
		this.mCategory = category;
		// Captured at construction, so an instance created before init() keeps a null app id
		// unless setAppId() is called.
		this.mAppId = defaultAppId;
	}

    /**
     * Flush log data by using {@link BiLogUploadService}.
     */
    public static void flush() {
    	DebugLog.d(TAG, "BiLogger.flush");
        if (isInit()) {
        	// force upload
            Intent intent = new Intent(applicationContext, BiLogUploadService.class);
            // Action strings must match what BiLogUploadService handles; the service is addressed
            // explicitly by class.
            intent.setAction("com.htc.BiLogClient.ACTION_FORCE_FLUSH");
            applicationContext.startService(intent);
        } else {
        	DebugLog.e(TAG, "Cannot flush before calling init().");
        }
	}
    
    public static void flush_all() {
    	DebugLog.d(TAG, "BiLogger.flush_all");
        if (isInit()) {
            Intent intent = new Intent(applicationContext, BiLogUploadService.class);
            intent.setAction("com.htc.BiLogClient.ACTION_SEND_LOG");
            // Uses the same action as a single log. The is_flushall extra alone distinguishes it
            // from an ordinary upload.
            intent.putExtra("is_flushall", true);
            applicationContext.startService(intent);
        } else {
        	DebugLog.e(TAG, "Cannot flush_all before calling init().");
        }
	}

    /**
     * Initialize logger by context, and default user agreement flag as true.
     * 
     * @param context
     * @param version
     * @see #init(Context, int, boolean)
     */
    public static void init(Context context, int version) {
        init(context, version, true);
    }

    /**
     * Initialization with context and default user agreement flag
     * <p/>
     * <p>
     * The flag is stored into the {@link SharedPreferences} named "com.htc.BiLogClient".
     * </p>
     * 
     * @param context
     * @param version - the log version
     * @param defUserAgrFlag - the default flag of BI user agreement status.
     */
    public static void init(Context context, int version, boolean defUserAgrFlag) {
    	DebugLog.d(TAG, "BiLogger.init");
		if (context != null) {
			//set application context
			applicationContext = context.getApplicationContext();
            // Repeated init() calls overwrite the log version, app id and stored default flag; the
            // last call wins.
            logVersion = version;
            defaultAppId = applicationContext.getPackageName();
        	// 1. Set default user flag
        	SharedPreferences sp = context.getSharedPreferences("com.htc.BiLogClient", Context.MODE_PRIVATE);
    		// apply() writes asynchronously. Every init() overwrites the stored default, even if
    		// an earlier call set it differently.
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putBoolean("default_user_agreement", defUserAgrFlag);
    		editor.apply();
    	} else {
            DebugLog.e(TAG, "Cannot init BiLogger with null context.");
        }
        BiLogUploadService.getUserAgreementFlag(context);
    }

    private static boolean isInit() {
        // Only the context is checked. A later init(null) leaves an earlier successful init in
        // effect.
        return applicationContext != null;
    }

	/**
	 * Create a new instance with a given event category; and we should never
	 * return null or crash in this method.
	 * 
	 * @param category
	 *            the category of the event
	 * 
	 * @return an instance of event
	 */
	public static BiLogger log(String category) {
		return new BiLogger(category);
	}

	/**
	 * Send event right away, which is equivalent to <code>event.send()</code>.
	 */
	public static void log(BiLogger event) {
		// The static wrapper
		event.send();
	}

	/**
	 * Create a new instance and we should never return null or crash in this
	 * method; the default category is <code>DefaultCategory</code>.
	 * 
	 * @return an instance of event
	 */
	public static BiLogger obtain() {
		return log(DEFAULT_CATEGORY);
	}

    /**
     * Set environment string. If this function is not called, the environment string will be set as "default".
     * 
     * @param environment - the environment string
     */
	public static void setEnvironment(String environment) {
        DebugLog.d(TAG, "BiLogger.setEnvironment");
        // Null or empty input is ignored and the previous environment stays.
        if (environment != null && environment.length() > 0) {
            BiLogger.environment = environment;
        } else {
        	DebugLog.e(TAG, "Environment string cannot be null or zero length.");
        }
	}

	public BiLogger addData(String key, double value) {
		return addData(key, (Object) value);
	}

	public BiLogger addData(String key, int value) {
		return addData(key, (Object) value);
	}

	public BiLogger addData(String key, long value) {
		return addData(key, (Object) value);
	}

	/**
	 * Add an object under a specified key name, and we should never return null
	 * or crash in this method.
	 * 
	 * @param key
	 *            the object is assigned to
	 * @param value
	 *            denotes the value to be associated
	 * 
	 * @return this
	 */
	public BiLogger addData(String key, Object value) {
		// org.json rejects NaN and infinite doubles with a JSONException. That value is logged and
		// dropped and the chain continues.
		try {
			mLogContent.put(key, value);
		} catch (JSONException e) {
            DebugLog.e(TAG, "JSON exception at addData()", e);
		}

		return this;
	}

	public BiLogger addData(String key, boolean value) {
		return addData(key, (Object) value);
	}

	/**
	 * No pooling exists, so this has no effect and the instance stays usable.
	 */
	public void recycle() {
	}

	/**
	 * Send events; and we should never return null or crash in this method.
	 */
	public void send() {
        DebugLog.d(TAG, "BiLogger.send");
        if (isInit()) {
	        // Seconds, not milliseconds: 1,500,000,000,123 ms becomes 1,500,000,000. Any negative
	        // value falls back to now, while 0 is kept as given.
	        final long ts = mTimestamp >= 0 ? mTimestamp : (System.currentTimeMillis() / 1000);
	        
	        // An exception stops filling at that key, but the log is still sent with whatever was
	        // put before it. app_version comes last, so a missing package loses only that key.
	        try {
	            // The reserved keys are written after the caller's addData() calls, so a caller
	            // value under "category", "timestamp" and the like is always overwritten.
	            mLogContent.put(KEY_CATEGORY, mCategory);
	            mLogContent.put(KEY_VERSION, logVersion);
	            mLogContent.put(KEY_TIMESTAMP, ts);
	            mLogContent.put(KEY_APPID, mAppId);
	            mLogContent.put(KEY_ENVIRONMENT, environment);
	            
	            // device information
	            mLogContent.put(KEY_SERIAL_NUM, Build.SERIAL);
	            mLogContent.put(KEY_MANUFACTURER, Build.MANUFACTURER);
	            mLogContent.put(KEY_LOCALE, applicationContext.getResources().getConfiguration().locale.toString());
	            mLogContent.put(KEY_ANDROID_VERSION, Build.VERSION.SDK_INT);
	            mLogContent.put(KEY_MODEL, Build.MODEL);
	            mLogContent.put(KEY_DEVICE, Build.DEVICE);
	            String deviceId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	            mLogContent.put(KEY_ANDROID_ID, deviceId);
	            // application version
				mLogContent.put(KEY_APPVERSION, applicationContext.getPackageManager()
						.getPackageInfo(applicationContext.getPackageName(), 0).versionName);
	        } catch (JSONException e) {
                DebugLog.e(TAG, "JSON exception at send():", e);
	        } catch (PackageManager.NameNotFoundException e) {
                DebugLog.e(TAG, "NameNotFoundException at send():", e);
	        }
	        DebugLog.d(TAG, "BI log prepared successfully");
	        
			Intent intent = new Intent(applicationContext, BiLogUploadService.class);
	        intent.setAction("com.htc.BiLogClient.ACTION_ADD_LOG");
	        // The JSON travels as a string extra. The object keeps its content, so calling send()
	        // again resends everything and rewrites the reserved keys.
	        intent.putExtra("log_content", mLogContent.toString());
	        intent.putExtra("log_environment", environment);
	        // startService can throw, for example under background-start limits. Catching it keeps
	        // send() from ever throwing at the caller.
	        try {
			applicationContext.startService(intent);
	        } catch (Exception e){
				DebugLog.e(TAG, "Catch exception on startService", e);
			}
        } else {
        	DebugLog.e(TAG, "Cannot send log before calling init().");
        }
	}

	public BiLogger setAppId(String appId) {
		this.mAppId = appId;
		return this;
	}

	public BiLogger setCategory(String category) {
		this.mCategory = category;
		return this;
	}

	public BiLogger setTimestamp(long ts) {
		this.mTimestamp = ts;
		return this;
	}
}
