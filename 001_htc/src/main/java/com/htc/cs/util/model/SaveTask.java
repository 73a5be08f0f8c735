/*
 * Task that BaseModel.save starts; its doInBackground runs the owner's synchronized handleSave,
 * passing itself as the task along with the options.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;

class SaveTask extends ModelAsyncTask {
    final BaseModel owner;

    SaveTask(BaseModel owner, Context context, Model model, Bundle options, ModelCallbacks callbacks) {
        super(context, model, options, callbacks);
        this.owner = owner;
    }

    @Override
    public void doInBackground(Model model, Bundle options) {
        owner.handleSave(this, options);
    }

}
