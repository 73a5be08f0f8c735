package com.htc.cs.util.model.attribute;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.cs.util.model.BaseModel;

/**
 * <p>
 * A model whose values are the user's preferences, kept in the application's default
 * SharedPreferences so that they survive a restart of the app. The preferences are read
 * synchronously, so the model is available as soon as it is created.
 * </p>
 * <p>
 * The registry keeps the application's instance under {@code ModelRegistry.APP_USER_PREFS}.
 * </p>
 */
public abstract class UserPreferencesModel extends BaseModel {

    protected UserPreferencesModel(Context context, String modelName) {
        super(context, modelName);
        this.isAvailable = true;
    }

    /**
     * @return the application's default preferences, where the values of this model live.
     */
    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    /**
     * Written synchronously, so the value is on disk when this returns.
     */
    protected void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }
}
