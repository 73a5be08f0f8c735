package com.htc.cs.dm.config;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.cs.dm.config.service.ConfigManagerBoundServiceTask;
import com.htc.cs.dm.config.service.IConfigManager;
import com.htc.cs.util.service.IServiceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to retrieve authorization and configuration documents from the data management service.
 * <h1>Identifying Applications</h1>
 * Requests are identified by the calling application's package name.
 * <h1>Permissions and Security</h1>
 * The <b>SEND_CHANGE_EVENT</b> permission allows the client to broadcast a change event intent across the system, while the
 * <b>RECEIVE_CHANGE_EVENT</b> permission allows the client to receive change event broadcasts.
 * <h1>Notifications</h1>
 * The following pseudo-code illustrates registering a broadcast receiver for change events in your application manifest:
 * <pre>
 * {@code <receiver android:name=".ConfigChangeReceiver">
 *      <intent-filter>
 *          <category android:name="com.htc.cs.dm.intent.category.ALL_CHANGE_EVENTS"/>
 *          <action android:name="com.htc.cs.dm.intent.action.AUTHORIZATION_CHANGE"/>
 *          <action android:name="com.htc.cs.dm.intent.action.CONFIG_CHANGE"/>
 *      </intent-filter>
 *  </receiver>
 * }
 * </pre>
 * Extract the associated change event from the broadcasted intent as follows:
 * <pre>
 * {@code @Override
 *  public void onReceive(Context context, Intent intent) {
 *      Bundle extras = intent.getExtras();
 *      ChangeEvent changeEvent = extras.getParcelable(ConfigManager.EXTRA_CHANGE_EVENT);
 *      // process change event
 *  }
 * }
 * </pre>
 */
public class ConfigManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManager.class);

    /**
     * Key name of the option that identifies whether to include meta data associated with an authorization or configuration.
     * Use this key with a Bundle options parameter by setting the value to <code>true</code> or <code>false</code> as follows:
     * <pre>
     * {@code Bundle options = new Bundle();
     * options.putBoolean(ConfigManager.OPTIONS_INCLUDE_META, true);
     * ConfigManager.get(context).getAuthorization(options);
     * }
     * </pre>
     */
    public static final String OPTIONS_INCLUDE_META = "includeMeta";

    /**
     * Key name associated with the result data containing the meta data associated with an authorization or configuration.
     * @see com.htc.cs.dm.config.ConfigManager.MetaKeys
     */
    public static final String RESULT_META = "meta";

    /**
     * Key name associated with the result data containing the authorization code.
     * @see com.htc.cs.dm.config.ConfigManager.AuthorizationCode
     */
    public static final String RESULT_AUTHORIZATION_CODE = "authorizationCode";

    /**
     * Key name associated with the result data containing the authorization data encoded as a JSON document.
     */
    public static final String RESULT_AUTHORIZATION_DATA_JSON = "authorizationDataJson";

    /**
     * Key name associated with the result data containing the configuration encoded as a JSON document.
     */
    public static final String RESULT_CONFIG_JSON = "configJson";

    /**
     * Keys to access meta data associated with an authorization or configuration.
     * @see ConfigManager#OPTIONS_INCLUDE_META
     */
    public static class MetaKeys {

        /** The configuration identifier. */
        public static final String CONFIG_ID = "configID";

        /** The time the configuration was created. */
        public static final String CREATE_TIME = "createTime";

        /** The time the configuration was last modified. */
        public static final String LAST_UPDATE_TIME = "lastUpdateTime";

        /** The authorization code as returned by {@link ConfigManager#getAuthorization()} calls. */
        public static final String AUTHORIZATION_CODE = "authorizationCode";

        /** The authorization data as returned by {@link ConfigManager#getAuthorization()} calls. */
        public static final String AUTHORIZATION_DATA_JSON = "authorizationDataJson";

        /** The expiration time. */
        public static final String EXPIRATION_TIME = "expirationTime";

        /** The time to live (TTL). */
        public static final String TTL = "ttl";

    }

    /**
     * Authorization codes returned by the {@link com.htc.cs.dm.config.ConfigManager#getAuthorization()} methods.
     */
    public static class AuthorizationCode {

        /** Authorization code for the case where the request is authorized. */
        public static final int AUTHORIZED = 0;

        /** Authorization code for the case where the request is not authorized. */
        public static final int UNAUTHORIZED = 1;

        /** State when the authorization code is unknown or undefined. */
        public static final int UNDEFINED = -1;
    }

    /**
     * A set of data management service request disposition codes.
     */
    public static class RequestDispositionStatus {

        /** The authorization or configuration request has been completed. */
        public static int OK = 0;

        /** The application ID is not recognized. */
        public static int UNKNOWN_APP_ID = 1101;

        /** The application version is not recognized. */
        public static int UNKNOWN_APP_VERSION_KEY = 1102;

        /** The application has no published content. */
        public static int NO_PUBLISHED_CONTENT = 1103;

        /** No content is available. */
        public static int NO_CONTENT = 1150;

        /** The application has not been declared. */
        public static int UNDECLARED_APP = 1151;

    }

    /** The application context. */
    private Context appContext;

    /** Requests are performed through the Android bound service. */
    private static final boolean USE_BOUND_SERVICE = true;

    /**
     * One instance per process, created by the first get(Context).
     */
    private static ConfigManager sInstance = null;
    private ConfigManager(Context context) {
        super();
        // The application context is kept instead of the caller's, so the singleton holds no
        // Activity. The same context is handed to every bound-service task.
        appContext = context.getApplicationContext();
    }

    /**
     * The root URI for change events, built from {@link #EVENT_SCHEME} and {@link #EVENT_AUTHORITY}.
     */
    public static final Uri CHANGE_EVENT_AUTHORITY_URI = Uri.parse(ConfigManager.EVENT_SCHEME + "://" + ConfigManager.EVENT_AUTHORITY);

    /** The name of the change event authority. */
    public static final String EVENT_AUTHORITY = "dm";

    /** The name of the change event scheme. */
    public static final String EVENT_SCHEME = "event";

    /** Broadcast action; implementation detail for the data management client. */
    public static final String ACTION_AUTHORIZATION_CHANGE = "com.htc.cs.dm.intent.action.AUTHORIZATION_CHANGE";

    /** Broadcast action; implementation detail for the data management client. */
    public static final String ACTION_CONFIG_CHANGE = "com.htc.cs.dm.intent.action.CONFIG_CHANGE";

    /**
     * Intent category; receive <b>all</b> change events, even those that do not concern this application.
     */
    public static final String CATEGORY_ALL_CHANGE_EVENTS = "com.htc.cs.dm.intent.category.ALL_CHANGE_EVENTS";

    /** Intent extra; key for obtaining a parcelable change event from an Intent's Bundle extras data. */
    public static final String EXTRA_CHANGE_EVENT = "com.htc.cs.dm.intent.extras.CHANGE_EVENT";

    /**
     * Permission to broadcast a change event.
     */
    public static final String PERMISSION_SEND_CHANGE_EVENT = "com.htc.cs.dm.permission.SEND_CHANGE_EVENT";

    /** Permission to receive <b>all</b> change events, including events associated with other clients; use with care. */
    public static final String PERMISSION_RECEIVE_ALL_CHANGE_EVENTS = "com.htc.cs.dm.permission.RECEIVE_ALL_CHANGE_EVENTS";

    /** Permission to receive change events. */
    public static final String PERMISSION_RECEIVE_CHANGE_EVENT = "com.htc.cs.dm.permission.RECEIVE_CHANGE_EVENT";

    /**
     * Returns the singleton ConfigManager.
     * @param context the client's context
     * @return the singleton ConfigManager
     */
    public static ConfigManager get(Context context) {
        // This check runs before the lock, so a null context throws even once the instance exists.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (ConfigManager.class) {
            // Only the first caller's context is used. That is harmless, since only its
            // application context is kept.
            if (sInstance == null) {
                sInstance = new ConfigManager(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Retrieves this application's authorization from the data management service.
     * @return the future for the request
     */
    public ConfigManagerFuture getAuthorization() {
        // Bundle.EMPTY is non-null, so the full overload copies it rather than using it directly.
        return getAuthorization(Bundle.EMPTY);
    }

    /**
     * Retrieves this application's authorization from the data management service.
     * @param options optional parameters to provide to the service when acquiring the authorization, may be <code>null</code> to indicate no
     *        options
     * @return the future for the request
     */
    public ConfigManagerFuture getAuthorization(Bundle options) {
        // The cast only types the null callback argument for the three-argument overload.
        return getAuthorization(options, (ConfigManagerCallback)null, null);
    }

    /**
     * Retrieves this application's authorization from the data management service.
     * @param options optional parameters to provide to the service when acquiring the authorization, may be <code>null</code> to indicate no
     *        options
     * @param callbackListener the callback to invoke when the authorization data is available, may be <code>null</code> to indicate no
     *        callback
     * @return the future for the request
     * @see ConfigManagerFuture
     */
    public ConfigManagerFuture getAuthorization(Bundle options, ConfigManagerCallback callbackListener) {
        return getAuthorization(options, callbackListener, null);
    }

    /**
     * Retrieves this application's authorization from the data management service.
     * @param options optional parameters to provide to the service when acquiring the authorization, may be <code>null</code> to indicate no
     *        options
     * @param callbackListener the callback to invoke when the authorization data is available, may be <code>null</code> to indicate no
     *        callback
     * @param handler the handler on which the callback will be invoked, may be null
     * @return the future for the request
     */
    public ConfigManagerFuture getAuthorization(
            Bundle options,
            ConfigManagerCallback callbackListener,
            Handler handler) {

        // Copy the options, or use an empty bundle when none are given
        final Bundle finalOptions;
        // The caller's bundle is copied so that changes made after this call do not reach the
        // request sent from withConnectedService. A null bundle maps to the shared, immutable
        // Bundle.EMPTY.
        if (options == null) {
            finalOptions = Bundle.EMPTY;
        } else {
            finalOptions = new Bundle(options);
        }

        // Get the application's package name
        final String packageName = appContext.getPackageName();
        // The package name is sent as the appID. An empty one fails here, on the caller's thread,
        // before any binding is attempted.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("Unable to determine the application's package name!");
        }

        // This logs the caller's original options, which may be null.
        LOGGER.debug("getAuthorization: appID={} options={}", packageName, options);

        // Perform the request
        ConfigManagerFuture future;
        // packageName and finalOptions are final so the anonymous task can capture them. The
        // result of bind() is cast to ConfigManagerFuture and returned. callbackListener and
        // handler may each be null.
        future = (ConfigManagerFuture) new ConfigManagerBoundServiceTask(appContext, callbackListener, handler) {
            @Override
            public void withConnectedService(IConfigManager service, IServiceResponse response) throws RemoteException {
                // The response object is how the service's answer reaches this task.
                service.getAuthorization(response, packageName, finalOptions);
            }

        }.bind();
        return future;
    }

    /**
     * Retrieves this application's configuration data from the data management service.
     * @return the future for the request
     */
    public ConfigManagerFuture getConfig() {
        // An empty, non-null bundle is passed, which the full overload copies.
        return getConfig(Bundle.EMPTY);
    }

    /**
     * Retrieves this application's configuration data from the data management service.
     * @param options optional parameters to provide to the service when acquiring the configuration, may be <code>null</code> to indicate no
     *        options
     * @return the future for the request
     */
    public ConfigManagerFuture getConfig(Bundle options) {
        return getConfig(options, (ConfigManagerCallback)null, null);
    }

    /**
     * Retrieves this application's configuration data from the data management service.
     * @param options optional parameters to provide to the service when acquiring the configuration, may be <code>null</code> to indicate no
     *        options
     * @param callbackListener the callback to invoke when the configuration data is available, may be <code>null</code> to indicate no
     *        callback
     * @return the future for the request
     * @see ConfigManagerFuture
     */
    public ConfigManagerFuture getConfig(Bundle options, ConfigManagerCallback callbackListener) {
        return getConfig(options, callbackListener, null);
    }

    /**
     * Retrieves this application's configuration data from the data management service.
     * @param options optional parameters to provide to the service when acquiring the configuration, may be <code>null</code> to indicate no
     *        options
     * @param callbackListener the callback to invoke when the configuration data is available, may be <code>null</code> to indicate no
     *        callback
     * @param handler the handler on which the callback will be invoked, may be null
     * @return the future for the request
     */
    public ConfigManagerFuture getConfig(Bundle options, ConfigManagerCallback callbackListener, Handler handler) {

        // Copy the options, or use an empty bundle when none are given
        final Bundle finalOptions;
        // The bundle is copied so the caller may reuse or modify it after this call returns. A
        // null bundle becomes Bundle.EMPTY rather than null.
        if (options == null) {
            finalOptions = Bundle.EMPTY;
        } else {
            finalOptions = new Bundle(options);
        }

        // Get the application's package name
        final String packageName = appContext.getPackageName();
        // The package name identifies the application to the service. Without it no request is
        // made, and the caller gets an IllegalStateException instead of a future.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalStateException("Unable to determine the application's package name!");
        }

        LOGGER.debug("getConfig: appID={}, options={}", packageName, options);

        // Perform the request
        ConfigManagerFuture future;
        // The captured package name and copied options are the only state passed to the service
        // call. The cast result of bind() is the future the caller receives.
        future = (ConfigManagerFuture) new ConfigManagerBoundServiceTask(appContext, callbackListener, handler) {
            @Override
            public void withConnectedService(IConfigManager service, IServiceResponse response) throws RemoteException {
                service.getConfig(response, packageName, finalOptions);
            }

        }.bind();
        return future;
    }

}
