/*
 * Base class for models that registers each model with a registry and an event bus when it is
 * built, then drives its lifecycle. The asynchronous entry points destroy, fetch and save each
 * wrap the matching handle method in a task, call execute on it and return it as the Future. The
 * synchronous entry points dispose and reset call their handle method directly. Each handle method
 * is synchronized on the model, runs the overridable on hook and then posts an event on the bus
 * (dispose posts none). The isAvailable flag, shared by fetch, reset and dispose, decides whether
 * a fetch does any work.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.util.model.event.DestroyEvent;
import com.htc.cs.util.model.event.FetchEvent;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.htc.cs.util.model.event.ModelEvent;
import com.htc.cs.util.model.event.ResetEvent;
import com.htc.cs.util.model.event.SaveEvent;

import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModel implements ModelHandlers {
    private final static Logger LOGGER = LoggerFactory.getLogger(BaseModel.class);

    /**
     * Set true only after onFetch completes in handleFetch, and cleared by onDispose and by NORMAL
     * or HARD resets; fetch skips its work while it is true unless force loading is requested.
     */
    protected boolean isAvailable = false;

    protected Context appContext;

    public String modelName;

    /**
     * <p>
     * The base constructor.
     * </p>
     * 
     * @param context
     *            The context.
     * @param modelName
     *            The model name.
     */
    protected BaseModel(Context context, String modelName) {
        // Both checks run before registration, so a rejected model is never registered with the
        // registry or the bus.
        if (context == null)
            throw new IllegalArgumentException("Context is NULL");
        if (TextUtils.isEmpty(modelName))
            throw new IllegalArgumentException("Empty model name");

        // Keeps the application-level context of the passed context; the tasks and the disposal
        // path use this field, while registration below uses the passed context.
        this.appContext = context.getApplicationContext();
        this.modelName = modelName;

        // Make sure we register ourself
        ModelRegistry.get(context).registerModel(this);
        // onDispose reverses both registrations, in the opposite order.
        ModelBusProvider.get().register(this);
    }

    /**
     * <p>
     * This method checks if the model is available. If not, it will throw {@link IllegalStateException}. Subclasses
     * can use this method in the beginning of any state dependant functions.
     * </p>
     */
    public void checkAvailable() {
        // For example, a model not yet fetched, or one after a NORMAL reset, throws here with its
        // name in the message.
        if (!this.isAvailable) {
            throw new IllegalStateException(String.format("Model [%s] is not available.", this.modelName));
        }
    }

    @Override
    public <T extends Model> Future<T> destroy(Bundle options, ModelCallbacks<T> callbacks) {
        LOGGER.trace("model={}, options={}", this, options);

        // Null options become Bundle.EMPTY so the handle and on methods can read options without
        // null checks; every public entry point does the same substitution.
        options = options == null ? Bundle.EMPTY : options;
        ModelAsyncTask task = new DestroyTask(this, appContext, this, options, callbacks);
        // The task calls handleDestroy with this same options bundle, and the task itself is
        // returned as the Future.
        task.execute();

        return task;
    }

    @Override
    public void dispose(Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        options = options == null ? Bundle.EMPTY : options;
        // Runs on the caller's thread with no task and no callbacks, under the model lock taken by
        // handleDispose.
        handleDispose(options);
    }

    @Override
    public <T extends Model> Future<T> fetch(Bundle options, ModelCallbacks<T> callbacks) {
        LOGGER.trace("model={}, options={}", this, options);

        options = options == null ? Bundle.EMPTY : options;
        ModelAsyncTask task = new FetchTask(this, appContext, this, options, callbacks);
        task.execute();

        return task;
    }

    @Override
    public String getName() {
        return modelName;
    }

    @Override
    synchronized public void handleDestroy(ModelHandlerTask task, Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        onDestroy(task, options);
        postEvent(new DestroyEvent(this));
    }

    @Override
    synchronized public void handleDispose(Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        onDispose(options);
    }

    @Override
    synchronized public void handleFetch(ModelHandlerTask task, Bundle options)
            throws DMException, InterruptedException {
        LOGGER.trace("model={}, options={}", this, options);

        // Work happens when force_load is true or the model is not yet available; e.g. an
        // available model fetched with an empty bundle only logs, calling no onFetch and posting
        // no FetchEvent.
        if (options.getBoolean(Model.OPTIONS_FORCE_LOAD, false) || !this.isAvailable) {
            onFetch(task, options);
            // Reached only if onFetch returns normally, so a DMException or InterruptedException
            // leaves the model unavailable and posts no FetchEvent.
            this.isAvailable = true;
            postEvent(new FetchEvent(this));
        } else {
            LOGGER.trace("Model is available...no fetch required.");
        }
    }

    @Override
    synchronized public void handleReset(Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        // The reset type travels as an enum ordinal and defaults to NORMAL; e.g. an int of 2
        // selects SOFT. A value outside 0 to 2 makes the array lookup throw
        // ArrayIndexOutOfBoundsException before onReset runs.
        int resetType = options.getInt(Model.OPTIONS_RESET_TYPE, ResetType.NORMAL.ordinal());
        ResetType type = ResetType.values()[resetType];

        onReset(type, options);
        postEvent(new ResetEvent(this, type));
    }

    @Override
    synchronized public void handleSave(ModelHandlerTask task, Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        onSave(task, options);
        postEvent(new SaveEvent(this));
    }

    @Override
    synchronized public boolean isAvailable() {
        return this.isAvailable;
    }

    @Override
    public void onDestroy(ModelHandlerTask task, Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);
    }

    @Override
    public void onDispose(Bundle options) {
        LOGGER.trace("options={}", options);

        // A subclass override must call this to drop the registry and bus registrations and clear
        // availability.
        ModelBusProvider.get().unregister(this);
        ModelRegistry.get(appContext).unregisterModel(this);

        this.isAvailable = false;
    }

    @Override
    public void onFetch(ModelHandlerTask task, Bundle options) throws DMException, InterruptedException {
        LOGGER.trace("model={}, options={}", this, options);

        // Subclasses should override this.
    }

    @Override
    public void onReset(ResetType type, Bundle options) {
        LOGGER.trace("type={}, options={}", type, options);

        // NORMAL and HARD fall through to the same assignment, so both mark the model unavailable;
        // SOFT reaches default and keeps the current availability.
        switch (type) {
            case HARD:
            case NORMAL:
                this.isAvailable = false;
            default:
                break;
        }
    }

    @Override
    public void onSave(ModelHandlerTask task, Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);
    }

    public void postEvent(ModelEvent event) {
        LOGGER.debug("Posting event: model={}, event={}", this, event);

        ModelBusProvider.get().post(event);
    }

    @Override
    public void reset(Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        options = options == null ? Bundle.EMPTY : options;
        handleReset(options);
    }

    @Override
    public <T extends Model> Future<T> save(Bundle options, ModelCallbacks<T> callbacks) {
        LOGGER.trace("model={}, options={}", this, options);

        options = options == null ? Bundle.EMPTY : options;
        ModelAsyncTask task = new SaveTask(this, appContext, this, options, callbacks);
        task.execute();

        return task;
    }

    @Override
    public String toString() {
        return String.format("<%s: name=%s>", this.getClass().getSimpleName(), this.modelName);
    }
}
