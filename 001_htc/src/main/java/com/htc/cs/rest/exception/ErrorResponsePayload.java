/*
 * Builds an error payload from a JSON object that Jackson passes in as a map. The constructor
 * reads code, message and data once into fields, and the interface getters return those fields.
 * Each value may come from a capitalised key (Code, ErrorString, Data) or a lower-case one (code,
 * message, data); when both are present, the capitalised key wins.
 */
package com.htc.cs.rest.exception;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;

public class ErrorResponsePayload implements IErrorResponsePayload {

    /**
     * Code used when neither code key is present; it is -1, taken from the unknown status.
     */
    private static final int DEFAULT_ERROR_CODE = ServiceErrorStatus.UNKNOWN_STATUS.getCode();

    protected int code;
    protected String message;
    protected Map<String,Object> data;

    @JsonCreator
    public ErrorResponsePayload(Map<String, Object> payloadAsMap) {
        this.code = getCode(payloadAsMap);
        this.message = getMessage(payloadAsMap);
        this.data = getData(payloadAsMap);
    }

    @Override
    public int getCode() {
        return code;
    }

    protected Integer getCode(Map<String, Object> payloadAsMap) {
        // The value is cast to Integer, so a code that Jackson decoded as another type, such as
        // Long, fails with ClassCastException.
        return payloadAsMap.containsKey("Code") ? (Integer) payloadAsMap.get("Code") : (payloadAsMap.containsKey("code") ? (Integer) payloadAsMap.get("code") : Integer.valueOf(DEFAULT_ERROR_CODE));
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    protected Map<String,Object> getData(Map<String, Object> payloadAsMap) {
        return payloadAsMap.containsKey("Data") ? (Map<String,Object>) payloadAsMap.get("Data") : (payloadAsMap.containsKey("data") ? (Map<String,Object>) payloadAsMap.get("data") : null);
    }

    @Override
    public String getMessage() {
        return message;
    }

    protected String getMessage(Map<String, Object> payloadAsMap) {
        // Falls back to the literal text <unknown> when neither message key exists.
        return payloadAsMap.containsKey("ErrorString") ? (String) payloadAsMap.get("ErrorString") : (payloadAsMap.containsKey("message") ? (String) payloadAsMap.get("message") : "<unknown>");
    }

    @Override
    public String toString() {
        return String.format("<%s: serviceErrorCode=%d serviceErrorMessage=%s serviceErrorData=%s",
            this.getClass().getSimpleName(),
            code,
            message,
            (data == null ? "<none>" : data)
        );
    }

}
