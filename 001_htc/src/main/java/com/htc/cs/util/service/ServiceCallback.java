package com.htc.cs.util.service;

/**
 * Called, on the task's handler, once a service request has completed (or was cancelled).
 */
public interface ServiceCallback {

    /**
     * @param future the completed request; its get() does not block.
     */
    public void run(ServiceFuture future);
}
