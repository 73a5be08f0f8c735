package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;

/**
 * Posted after the source model's fetch hook has run.
 */
public class FetchEvent extends BaseModelEvent {
    public FetchEvent(Model source) {
        super(source);
    }
}
