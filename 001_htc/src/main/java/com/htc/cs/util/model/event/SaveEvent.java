package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;

/**
 * Posted after the source model's save hook has run.
 */
public class SaveEvent extends BaseModelEvent {
    public SaveEvent(Model source) {
        super(source);
    }
}
