/*
 * Task that BaseModel.fetch starts; doInBackground runs the owner's synchronized handleFetch and
 * declares DMException and InterruptedException, so both pass out of handleFetch unchanged.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.DMException;

class FetchTask extends ModelAsyncTask {
    final BaseModel owner;

    FetchTask(BaseModel owner, Context context, Model model, Bundle options, ModelCallbacks callbacks) {
        super(context, model, options, callbacks);
        this.owner = owner;
    }

    @Override
    public void doInBackground(Model model, Bundle options) throws DMException, InterruptedException {
        owner.handleFetch(this, options);
    }

}
