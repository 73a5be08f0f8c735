package com.htc.cs.util.model;

import java.util.Set;

/**
 * Interface used to group together multiple models together. A ModelCollection
 * may contain any model type, including its own.
 */
public interface ModelCollection extends Model {
    
    /**
     * Closure is used to have a block of code executed on all the contained
     * elements in the collection.
     * 
     * Here's an example of how you can use this from within a model:
     * 
     * <pre>
     * mapModels(new MapClosure() {
     *     public void call(Model model) {
     *         // Do something with each and every model contained in this
     *         // collection.
     *     }
     * });
     * </pre>
     */
    public static interface MapClosure {

        /**
         * Do work here.
         * 
         * @param model
         *            each model the closure is mapped over.
         */
        public void call(Model model);
    }

    /**
     * A public compile-time constant is inlined into callers, so changing its value breaks options
     * built by code compiled against the old value.
     */
    public static final String OPTIONS_DO_RELATED = "do_related";

    /**
     * Add a model to the collection.
     * 
     * @param model
     *            the model to add.
     */
    void addModel(Model model);
    
    /**
     * Retrieve a model that was added by name.
     * 
     * @param name
     *            the name used when the model was added.
     * @return the model that was added.
     */
    Model getModelByName(final String name);
    
    /**
     * Retrieve a model from the collection that matches the type and name.
     * Similar to {@link #getModelByName(String)}, but the type parameter lets you specify
     * what type the retrieved object needs to be.
     *
     * @param cls the class type of the model in question.
     * @param name the name of the model to retrieve.
     * @param <T> the actual runtime return type.
     * @return the actual model that represents this.
     */
    <T extends Model> T getModelByName(Class<T> cls, String name);

    /**
     * Get the names of all the models that have been added to this collection.
     * 
     * @return a Set<String> with the model names.
     */
    Set<String> getModelNames();
    
    /**
     * Retrieve all of the models managed by this collection.
     * 
     * @return all the models in this collection.
     */
    Set<Model> getModels();
    
    /**
     * Execute a closure on every model in the collection managed by this model.
     * 
     * @param closure
     *            the closure to execute.
     */
    void mapModels(MapClosure closure);
    
    /**
     * Remove a model from the collection.
     * 
     * @return removed Model or null.
     */
    Model removeModel(Model model);
    
}
