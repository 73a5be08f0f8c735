package com.htc.cs.util.model;

import android.os.Bundle;

import com.htc.cs.dm.config.DMException;

/**
 * @hide
 * Interface used internally where you want the methods protected but accessible.
 */
interface ModelHandlers extends Model {

    /**
     * Do the work of calling the destroy logic on the model. 
     */
    void handleDestroy(ModelHandlerTask modelHandlerTask, Bundle options);

    /**
     * Do the work of disposing of the model itself.
     * Models should dispose any expensive or limited resources they manage.
     */
    void handleDispose(Bundle bundle);

    /**
     * Do the work to collect data to fill the model up with. 
     * 
     * @param options NOT null.
     * @throws DMException if there is an error retrieving data.
     * @throws InterruptedException if the work is interrupted.
     */
    void handleFetch(ModelHandlerTask modelHandlerTask, Bundle options) throws DMException, InterruptedException;

    /**
     * Do the work of restoring the model to a base state.
     */
    void handleReset(Bundle options);

    /**
     * Do the work to save data on the model.
     */
    void handleSave(ModelHandlerTask modelHandlerTask, Bundle options);

    /**
     * Each on* hook pairs with the handle* method above. onFetch is the only one declared to
     * throw, matching handleFetch, and onReset alone takes a ResetType.
     */
    public void onDestroy(ModelHandlerTask task, Bundle options);

    public void onDispose(Bundle options);

    public void onFetch(ModelHandlerTask task, Bundle options) throws DMException, InterruptedException;

    public void onReset(ResetType resetType, Bundle options);

    public void onSave(ModelHandlerTask task, Bundle options);

}
