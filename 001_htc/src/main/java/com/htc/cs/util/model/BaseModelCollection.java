/*
 * A model that also holds child models keyed by name and passes lifecycle work on to them.
 * Children are added and removed under the collection's lock, and each change posts an add or
 * remove event. The destroy, dispose, fetch, reset and save hooks first pass the same options to
 * every child, unless do_related is false, and then run the base behaviour. When these hooks are
 * reached through BaseModel's synchronized handle methods, the collection's lock is held, so
 * addModel and removeModel cannot change the map during the loops.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.util.model.event.ModelCollectionAddEvent;
import com.htc.cs.util.model.event.ModelCollectionRemoveEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModelCollection extends BaseModel implements ModelCollection {
    private final static Logger LOGGER = LoggerFactory.getLogger(BaseModelCollection.class);

    /**
     * Child models keyed by getName(); adding a second model with the same name replaces the first
     * and still posts an add event.
     */
    protected Map<String, ModelHandlers> modelCollection;

    protected BaseModelCollection(Context context, String modelName) {
        super(context, modelName);

        modelCollection = new HashMap<String, ModelHandlers>();
    }

    @Override
    synchronized public void addModel(Model model) {
        LOGGER.trace("collection={}, addModel={}", this, model);

        if (model == null)
            throw new IllegalArgumentException("Model is NULL");
        // Children must implement ModelHandlers because the hooks call handleFetch, handleSave and
        // handleDestroy on them directly.
        if (!ModelHandlers.class.isAssignableFrom(model.getClass())) {
            throw new IllegalStateException(String.format("Model class [%s] is not of type [%s]", model.getClass()
                    .getName(), ModelHandlers.class.getName()));
        }

        modelCollection.put(model.getName(), (ModelHandlers) model);
        postEvent(new ModelCollectionAddEvent(this, model));
    }

    @Override
    synchronized public <T extends Model> T getModelByName(Class<T> klass, String name) {
        Model model = getModelByName(name);
        // An unknown name throws IllegalArgumentException and a child of another type throws
        // IllegalStateException, so the unchecked cast below runs only on a matching child.
        if (model == null)
            throw new IllegalArgumentException(String.format("Unknown model name: %s", name));
        if (!klass.isAssignableFrom(model.getClass())) {
            throw new IllegalStateException(String.format("Model class [%s] is not of type [%s]", model.getClass()
                    .getName(), klass.getName()));
        }

        return (T) model;
    }

    @Override
    synchronized public Model getModelByName(String name) {
        if (name == null)
            throw new IllegalArgumentException("Model name is NULL");

        return modelCollection.get(name);
    }

    @Override
    synchronized public Set<String> getModelNames() {
        // An unmodifiable view backed by the map, so later adds and removes show through it.
        return Collections.unmodifiableSet(modelCollection.keySet());
    }

    @Override
    synchronized public Set<Model> getModels() {
        // The models are copied into a new set, a snapshot that later changes do not affect.
        return Collections.unmodifiableSet(new HashSet<Model>(modelCollection.values()));
    }

    @Override
    synchronized public void mapModels(MapClosure closure) {
        for (ModelHandlers model : modelCollection.values()) {
            closure.call(model);
        }
    }

    @Override
    public void onDestroy(ModelHandlerTask task, Bundle options) {
        LOGGER.trace("collection={}, options={}", this, options);

        // Children are destroyed through handleDestroy on the same task, each posting its own
        // DestroyEvent before the collection's own hook runs.
        if (options.getBoolean("do_related", true)) {
            for (Map.Entry<String, ModelHandlers> model : modelCollection.entrySet()) {
                model.getValue().handleDestroy(task, options);
            }
        }
        super.onDestroy(task, options);
    }

    @Override
    public void onDispose(Bundle options) {
        LOGGER.trace("collection={}, options={}", this, options);

        // Each child goes through the public dispose, which unregisters it, before the collection
        // unregisters itself and clears its own availability.
        if (options.getBoolean("do_related", true)) {
            for (Map.Entry<String, ModelHandlers> model : modelCollection.entrySet()) {
                model.getValue().dispose(options);
            }
        }
        super.onDispose(options);
    }

    @Override
    public void onFetch(ModelHandlerTask task, Bundle options) throws DMException, InterruptedException {
        LOGGER.trace("collection={}, options={}", this, options);

        if (options.getBoolean("do_related", true)) {
            for (Map.Entry<String, ModelHandlers> model : modelCollection.entrySet()) {
                // A child that is already available is skipped by its own handleFetch unless
                // force_load is set in the shared options; an exception from any child stops the
                // loop and leaves the collection unavailable.
                model.getValue().handleFetch(task, options);
            }
        }
        super.onFetch(task, options);
    }

    @Override
    public void onReset(ResetType type, Bundle options) {
        LOGGER.trace("collection={}, type={}, options={}", this, type, options);

        if (options.getBoolean("do_related", true)) {
            for (Map.Entry<String, ModelHandlers> model : modelCollection.entrySet()) {
                // Children receive the same options, so each reads the same reset type;
                // super.onReset then applies the type to the collection.
                model.getValue().reset(options);
            }
        }
        super.onReset(type, options);
    }

    @Override
    public void onSave(ModelHandlerTask task, Bundle options) {
        LOGGER.trace("collection={}, options={}", this, options);

        if (options.getBoolean("do_related", true)) {
            for (Map.Entry<String, ModelHandlers> model : modelCollection.entrySet()) {
                model.getValue().handleSave(task, options);
            }
        }
        super.onSave(task, options);
    }

    @Override
    synchronized public Model removeModel(Model model) {
        LOGGER.trace("collection={}, removeModel={}", this, model);

        if (model == null)
            throw new IllegalArgumentException("Model is NULL");

        // Removal goes by name, so whichever child is stored under that name is removed. The event
        // carries the passed model, while the method returns the stored one, or null when the name
        // was absent.
        Model m = modelCollection.remove(model.getName());

        // If we removed something, need to post event
        if (m != null)
            postEvent(new ModelCollectionRemoveEvent(this, model));

        return m;
    }
}
