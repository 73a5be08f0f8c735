package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;

/**
 * Posted after the source model's destroy hook has run.
 */
public class DestroyEvent extends BaseModelEvent {
    public DestroyEvent(Model source) {
        super(source);
    }
}
