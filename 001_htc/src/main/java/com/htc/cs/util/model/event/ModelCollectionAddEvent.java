package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelCollection;

/**
 * Posted when a model has been added to the source collection.
 */
public class ModelCollectionAddEvent extends BaseModelEvent {
    protected Model model;

    public ModelCollectionAddEvent(ModelCollection source, Model model) {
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
