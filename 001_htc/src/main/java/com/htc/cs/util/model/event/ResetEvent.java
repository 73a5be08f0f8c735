package com.htc.cs.util.model.event;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.Model.ResetType;

/**
 * Posted after the source model has been reset, with the type of reset performed.
 */
public class ResetEvent extends BaseModelEvent {
    protected ResetType resetType;

    public ResetEvent(Model source, ResetType resetType) {
        super(source);
        this.resetType = resetType;
    }

    public ResetType getResetType() {
        return resetType;
    }

    @Override
    public String toString() {
        return String.format("<%s: source=%s, resetType=%s>", getClass().getSimpleName(), source, resetType);
    }
}
