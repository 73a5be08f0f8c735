package com.htc.cs.util.model;

/**
 * The task a model's handle and on* hooks run in; lets a hook report progress to the task's
 * callbacks.
 */
public interface ModelHandlerTask {

    /**
     * Passes progress data to the task's callbacks (onProgressUpdate).
     * 
     * @param params the progress data.
     */
    public void reportProgress(Object... params);
}
