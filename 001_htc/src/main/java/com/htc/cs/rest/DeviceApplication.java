package com.htc.cs.rest;

import org.restlet.Application;
import org.restlet.Context;

/**
 * Restlet application with no routes of its own; AbstractDeviceComponent builds one with a child
 * context.
 */
public class DeviceApplication extends Application {

    /**
     * Constructor.
     *
     * @param context
     *            The context to use.
     */
    public DeviceApplication(final Context context) {
        super(context);
    }

}
