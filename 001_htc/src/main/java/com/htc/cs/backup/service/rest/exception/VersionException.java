package com.htc.cs.backup.service.rest.exception;

import com.htc.cs.backup.service.model.AppException;

/**
 * An exception that indicates a version problem of the client, with the suggested resolution.
 */
public class VersionException extends AppException {

    private static final long serialVersionUID = -1434849852887168712L;

    /**
     * The suggested resolution is stored as given by the constructor, so getResolution can return
     * null.
     */
    public static enum Resolution {
        NO_UPATE, GET_UPDATE_FROM_MARKET
    };

    private Resolution resolution;

    public VersionException(Resolution resolution) {
        super();
        this.resolution = resolution;
    }

    public Resolution getResolution() {
        return this.resolution;
    }
}
