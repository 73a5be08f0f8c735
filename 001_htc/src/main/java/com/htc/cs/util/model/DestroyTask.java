/*
 * Task that BaseModel.destroy starts; its doInBackground runs the owner's synchronized
 * handleDestroy, passing itself as the task along with the given options.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;

class DestroyTask extends ModelAsyncTask {
    final BaseModel owner;

    DestroyTask(BaseModel owner, Context context, Model model, Bundle options, ModelCallbacks callbacks) {
        super(context, model, options, callbacks);
        this.owner = owner;
    }

    @Override
    public void doInBackground(Model model, Bundle options) {
        owner.handleDestroy(this, options);
    }

}
