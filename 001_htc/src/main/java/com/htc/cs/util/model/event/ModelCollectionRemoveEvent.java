package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelCollection;

/**
 * Posted when a model has been removed from the source collection.
 */
public class ModelCollectionRemoveEvent extends BaseModelEvent {
    protected Model model;

    public ModelCollectionRemoveEvent(ModelCollection source, Model model) {
        super(source);
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    @Override
    public String toString() {
        return String.format("<%s: source=%s, model=%s>", getClass().getSimpleName(), source, model);
    }
}
