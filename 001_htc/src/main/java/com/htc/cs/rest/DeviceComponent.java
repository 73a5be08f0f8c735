package com.htc.cs.rest;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceComponent extends AbstractDeviceComponent {

    /**
     * Logging support.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceComponent.class);

    /**
     * Singleton instance of this class, created on first access in {@link #get(Context)}.
     */
    private static DeviceComponent sInstance;


    /**
     * Private constructor, use the static factory method.
     *
     * @param context
     *            The service context to initiate this component with.
     */
    private DeviceComponent(final Context context) {
        super(context);
    }

    /**
     * @return The device component for the given context.
     *
     * @param context
     *            The context to load the device component in.
     */
    public static DeviceComponent get(final Context context) {
        // Locking on the class ensures that concurrent first calls build only one component.
        synchronized (DeviceComponent.class) {
            if (sInstance == null) {
                // The context is used only on the first call; later calls ignore their argument
                // and return the existing component.
                DeviceComponent.sInstance = new DeviceComponent(context);
                DeviceComponent.LOGGER.debug("Created new instance: {}", DeviceComponent.sInstance);
            }
            return DeviceComponent.sInstance;
        }
    }


}
