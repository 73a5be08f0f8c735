package com.htc.cs.rest.exception;

import java.util.Map;

public interface IErrorResponsePayload {

    /**
     * @return The service error code.
     */
    public int getCode();

    /**
     * May be null when the payload carries no data.
     */
    public Map<String, Object> getData();

    /**
     * @return Human-readable message describing the error.
     */
    public String getMessage();

}
