package com.htc.cs.util.model.event;

/**
 * Marker for the events models post on the model bus.
 */
public interface ModelEvent {
}
