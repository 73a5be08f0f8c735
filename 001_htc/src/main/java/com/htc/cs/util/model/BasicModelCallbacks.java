/*
 * Implements every ModelCallbacks method as an empty body, so a caller can subclass it and
 * override only the callbacks it needs, such as onSuccess or onFail.
 */
package com.htc.cs.util.model;

import android.os.Bundle;

/**
 * <p>
 * A skeletal impl of a {@link ModelCallbacks}
 * </p>
 * 
 * @param <T>
 */
public class BasicModelCallbacks<T extends Model> implements ModelCallbacks<T> {

    public BasicModelCallbacks() {
        super();
    }

    @Override
    public void onBefore(T model, Bundle options) {}

    @Override
    public void onCancelled(T model, Bundle options) {}

    @Override
    public void onFail(T model, Bundle options, Exception e) {}

    @Override
    public void onProgressUpdate(T model, Bundle options, Object... params) {}

    @Override
    public void onSuccess(T model, Bundle options) {}

}
