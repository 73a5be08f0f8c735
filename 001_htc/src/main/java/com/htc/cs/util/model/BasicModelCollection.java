/*
 * A concrete BaseModelCollection that adds no behaviour of its own.
 */
package com.htc.cs.util.model;

import android.content.Context;

public class BasicModelCollection extends BaseModelCollection {

    public BasicModelCollection(Context context, String modelName) {
        super(context, modelName);
    }

}
