package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;

/**
 * An event about one model, its source.
 */
public abstract class BaseModelEvent implements ModelEvent {
    protected Model source;

    public BaseModelEvent(Model source) {
        this.source = source;
    }

    public Model getSource() {
        return source;
    }

    @Override
    public String toString() {
        return String.format("<%s: source=%s>", getClass().getSimpleName(), source);
    }
}
