package com.htc.cs.util.model.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus that models post their events on and listeners register with.
 * <p>
 * Models are created, fetched and observed from worker threads (fetch tasks, IntentServices, the
 * DM availability wait), so the bus accepts calls from any thread; events are delivered on the
 * posting thread.
 * </p>
 */
public final class ModelBusProvider {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY, "model");

    private ModelBusProvider() {
    }

    public static Bus get() {
        return BUS;
    }
}
