package com.htc.cs.model;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Current values of the framework's common configuration parameters: the HTTP socket timeouts and
 * whether request tracing is on. Each starts at its {@link FactoryPresets factory default}; the
 * tracer can be switched at run time (the service does so through response directives).
 */
public class CommonModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonModel.class);

    private static CommonModel sInstance = null;

    private volatile boolean tracerEnabled;

    private CommonModel() {
        this.tracerEnabled = FactoryPresets.getEnableTracer();
    }

    public static CommonModel get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (CommonModel.class) {
            if (sInstance == null) {
                sInstance = new CommonModel();
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    /** @return the time in milliseconds to wait for an HTTP connection to be established. */
    public Long getDefaultSocketConnectTimeoutMs() {
        return FactoryPresets.getDefaultSocketConnectTimeoutMs();
    }

    /** @return the time in milliseconds to wait for response data of an HTTP request. */
    public Long getDefaultSocketTimeoutMs() {
        return FactoryPresets.getDefaultSocketTimeoutMs();
    }

    public boolean isTracerEnabled() {
        return tracerEnabled;
    }

    public void setTracerEnabled(boolean enabled) {
        LOGGER.debug("setTracerEnabled: {}", enabled);
        this.tracerEnabled = enabled;
    }
}
