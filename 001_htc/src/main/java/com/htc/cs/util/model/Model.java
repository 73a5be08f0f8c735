package com.htc.cs.util.model;

import android.os.Bundle;

import java.util.concurrent.Future;

/**
 * <p>
 * Base interface for all models.
 * </p>
 */
public interface Model {

    /** Option for forcing reload (fetch). */
    public static final String OPTIONS_FORCE_LOAD = "force_load";

    /** Option to set reset type to perform (see {@link ResetType}). */
    public static final String OPTIONS_RESET_TYPE = "reset_type";

    /**
     * <p>
     * Enum representing the reset types.
     * </p>
     * 
     */
    public enum ResetType {
        /**
         * <p>
         * Normal reset. Marks the model as not available.
         * </p>
         */
        NORMAL,

        /**
         * <p>
         * Hard reset. Marks the model as not available.
         * </p>
         */
        HARD,

        /**
         * <p>
         * Soft reset. Leaves the availability of the model unchanged.
         * </p>
         */
        SOFT;
    }

    /**
     * <p>
     * Executes self destruction. This will destroy the model data.
     * </p>
     * 
     * @param options
     *            Extra options.
     * @param callbacks
     *            Callbacks to for model.
     * @return Returns a {@link Future} instance.
     */
    public <T extends Model> Future<T> destroy(Bundle options, ModelCallbacks<T> callbacks);

    /**
     * <p>
     * Synchronously executes disposal of this model and will leave it in a reset state. No callbacks are provided for
     * this method.
     * </p>
     * 
     * @param options
     *            Extra options.
     */
    public void dispose(Bundle options);

    /**
     * <p>
     * Executes fetch (data reload).
     * </p>
     * 
     * @param options
     *            Extra options.
     * @param callbacks
     *            Callbacks to for model.
     * @return Returns a {@link Future} instance.
     */
    public <T extends Model> Future<T> fetch(Bundle options, ModelCallbacks<T> callbacks);

    /**
     * <p>
     * Returns the name of this model.
     * </p>
     * 
     * @return Returns the name of this model / object.
     */
    public String getName();

    /**
     * <p>
     * Provides boolean value of the state of the model.
     * </p>
     * 
     * @return Returns true if the model is available.
     */
    public boolean isAvailable();

    /**
     * <p>
     * Synchronously executes reset.
     * </p>
     * .
     * 
     * @param options
     *            Extra options.
     */
    public void reset(Bundle options);

    /**
     * <p>
     * Executes data save.
     * </p>
     * 
     * @param options
     *            Extra options.
     * @param callbacks
     *            Callbacks to for model.
     * @return Returns a {@link Future} instance.
     */
    public <T extends Model> Future<T> save(Bundle options, ModelCallbacks<T> callbacks);

}
