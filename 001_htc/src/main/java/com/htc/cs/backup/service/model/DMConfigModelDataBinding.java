/*
 * Loads configuration values by string key into the shared DMConfigModel singleton, from a
 * DM-supplied JSON config and from an optional override.json in the app's files directory. The
 * constructor applies override.json once, so the singleton already holds overridden values before
 * any fetch. fetch applies the DM config, when it can be obtained, and then override.json again.
 * Every key goes through setDMConfigModelValue, which finds the matching DMConfigModel setter by
 * reflection and converts the string value to that setter's parameter type.
 */
package com.htc.cs.backup.service.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelCallbacks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMConfigModelDataBinding {
	private static final Logger LOGGER = LoggerFactory.getLogger(DMConfigModelDataBinding.class);

	private static final String CONFIG_OVERRIDE_JSON = "override.json";

	private static DMConfigModelDataBinding instance = null;

	private Context mContext;

	/**
	 * Only the application context is kept, and every later file lookup resolves against its files
	 * directory.
	 */
	private DMConfigModelDataBinding(Context context, String configID) {
		LOGGER.info("new DMConfigModelDataBinding");
		mContext = context.getApplicationContext();
		LOGGER.info("DMConfig={}", DMConfigModel.getInstance().toString());
		if (isOverrideConfigAvailable()) {
			LOGGER.info("override config");
			String config = readOverrideConfig();
			try {
				JSONObject jsonObj = new JSONObject(config);				
				Iterator<String> keys = jsonObj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// optString turns every JSON value into text, e.g. 5 becomes "5" and true
					// becomes "true"; setDMConfigModelValue parses it back by setter type.
					setDMConfigModelValue(key, jsonObj.optString(key));
				}
			} catch (JSONException e) {
				// A parse failure in the JSONObject constructor happens before any key is applied,
				// so the defaults stay untouched.
				LOGGER.error("JSONException={}", e);
			}
			LOGGER.info("overrided DMConfig={}", DMConfigModel.getInstance().toString());
		}
	}
	
	/**
	 * Is model available?
	 * @return if the ConfigModel is available
	 */
	public synchronized boolean isAvailable() {
		return true;
	}

	/**
	 * Check role of ConfigModel
	 * @return authorization code
	 */
	public int getAuthorizationCode() {
		return 0;
	}

	/**
	 * Check the availability of ConfigModel
	 * @return if available
	 */
	public boolean checkAvailable() {
		return true;
	}

	/**
	 * Reset ConfigModel
	 * @param type reset type
	 * @param extras extra arguments
	 */
	public void onReset(final Model.ResetType type, final Bundle extras) {		
	}

	/**
	 * The task runs synchronously on the calling thread through task.run(), so the returned Future
	 * is already complete and get() does not block.
	 */
	public Future<Model> fetch(final Bundle extras, final ModelCallbacks<Model> callbacks) {
		FutureTask<Model> task = new FutureTask<Model>(new Callable<Model>(){
			@Override
			public Model call() throws JSONException {
				// The app's config comes from the device-management app (force_load in extras
				// asks it again). Its answer cannot be waited for on the main thread, which
				// delivers it; there, and without an answer (no DM app, unauthorized), the config
				// in place is kept. The keys of override.json are then applied on top.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					try {
						CoreConfigModel coreConfig = CoreConfigModel.get(mContext);
						// Blocks until the core fetch finishes; the JSON is read only after get()
						// returns.
						coreConfig.fetch(extras, null).get();
						applyConfig(coreConfig.getConfigJson());
					} catch (Exception e) {
						LOGGER.warn("DM config not fetched: {}", e.toString());
					}
				}
				// Applied after the DM config, so override keys win: if the DM config sets
				// backupTimeout=600000 and override.json sets backupTimeout=1000, the final value
				// is 1000.
				if (isOverrideConfigAvailable()) {
					applyConfig(readOverrideConfig());
				}
				return null;
			}});
		task.run();
		return task;
	}

	/**
	 * A JSONException thrown here on the override path is not caught inside call(), so FutureTask
	 * stores it and the Future's get() throws ExecutionException.
	 */
	private void applyConfig(String config) throws JSONException {
		JSONObject jsonObj = new JSONObject(config);
		Iterator<String> keys = jsonObj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			setDMConfigModelValue(key, jsonObj.optString(key));
		}
	}
	
	public DMConfigModel getConfig() {
		return DMConfigModel.getInstance();
	}
	
	/**
	 * Lazy singleton created under the class lock; on any call after the first, the context is
	 * only null-checked and not used.
	 */
	public static DMConfigModelDataBinding getAppDMConfigModel(Context context)
	{
		if (null == context)
		{
			throw new IllegalArgumentException("context is null");
		}
		synchronized (DMConfigModelDataBinding.class) {
			if (null == instance) {
				instance = new DMConfigModelDataBinding(context, context.getPackageName());
				LOGGER.debug("Created new instance of AppDMConfigModel: {}", instance);
			}
		}
		return instance;
	}
	
	private boolean isOverrideConfigAvailable() {
		File file = new File(mContext.getFilesDir(), CONFIG_OVERRIDE_JSON);
		LOGGER.debug("override path={}", mContext.getFilesDir());
		// A zero-length file counts as absent, so an empty override.json is never parsed.
		if (file.exists() && file.canRead() && (file.length() > 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Lines are trimmed and joined with no separator, so whitespace at line edges, even inside a
	 * multi-line string value, is dropped. Returns null if reading fails.
	 */
	private String readOverrideConfig() {
		String result = null;
		File file = new File(mContext.getFilesDir(), CONFIG_OVERRIDE_JSON);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
	
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				sb.append(line.trim());
			}
			br.close();
			result = sb.toString();		
		}catch(FileNotFoundException e) {
			LOGGER.debug("error while reading override config file", e);
		}catch(IOException e) {
			LOGGER.debug("error while reading override config file", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					LOGGER.debug("error while reading override config file", e);
				}
			}
		}
		return result;
	}

	private void setDMConfigModelValue(String key, String value) {
		LOGGER.debug("setDMConfigModelValue, key={}, value={}", key, value);
		try {
			Class<?> dmConfigModelClass = Class.forName("com.htc.cs.backup.service.model.DMConfigModel");
			Method getInstance = dmConfigModelClass.getMethod("getInstance");
			getInstance.setAccessible(true);
			
			Method[] methods = dmConfigModelClass.getDeclaredMethods();
			for (Method m: methods) {
				// Matching ignores case, so keys "maxBackupRetries" and "MAXBACKUPRETRIES" both
				// reach setMaxBackupRetries. The loop stops at the first match, and a key without
				// a setter is skipped with no log.
				if (m.getName().equalsIgnoreCase("set" + key)) {
					
					Class<?>[] pType = m.getParameterTypes();
					Object dmConfig;
					dmConfig = getInstance.invoke(null);
					LOGGER.debug("m={}, pType={}", m, pType[0]);
					// Dispatch is by the setter's parameter type, e.g. key "maxBackupRetries" with
					// value "5" takes the int branch and stores 5, while "abc" throws
					// NumberFormatException, which is logged and leaves the value unchanged.
					if (pType[0].isAssignableFrom(int.class)) {						
						m.invoke(dmConfig, Integer.parseInt(value));
					} else if (pType[0].isAssignableFrom(long.class)) {
						m.invoke(dmConfig, Long.parseLong(value));
					} else if (pType[0].isAssignableFrom(boolean.class)) {
						m.invoke(dmConfig, Boolean.parseBoolean(value));						
					} else if (pType[0].isAssignableFrom(String.class)) {
						m.invoke(dmConfig, value);						
					} else {
						LOGGER.error("no match type");
					}					
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			LOGGER.error("setDMConfigModelValue error, e={}", e);
		} catch (NumberFormatException e) {
			LOGGER.error("setDMConfigModelValue error, e={}", e);
		} catch (IllegalAccessException e) {
			LOGGER.error("setDMConfigModelValue error, e={}", e);
		} catch (IllegalArgumentException e) {
			LOGGER.error("setDMConfigModelValue error, e={}", e);
		} catch (InvocationTargetException e) {
			LOGGER.error("setDMConfigModelValue error, e={}", e);
		} catch (NoSuchMethodException e) {
			LOGGER.error("setDMConfigModelValue error, e={}", e);
		}
	}
}
