package com.htc.cs.util.model;

import android.os.Bundle;

/**
 * <p>
 * Callbacks for an asynchronous model operation (fetch, save, destroy). onBefore runs on the
 * calling thread when the task is started; the others are posted to the main thread.
 * </p>
 * 
 * @param <T> the model type.
 */
public interface ModelCallbacks<T extends Model> {

    public void onBefore(T model, Bundle options);

    public void onCancelled(T model, Bundle options);

    public void onFail(T model, Bundle options, Exception e);

    public void onProgressUpdate(T model, Bundle options, Object... params);

    public void onSuccess(T model, Bundle options);
}
