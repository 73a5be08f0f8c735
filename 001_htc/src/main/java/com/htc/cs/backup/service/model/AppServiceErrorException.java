package com.htc.cs.backup.service.model;

/**
 * The service answered with an error payload; the code and message are the service's own.
 */
public class AppServiceErrorException extends AppException {
    private static final long serialVersionUID = 1L;

    private int code;

    public AppServiceErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.format("<%s: message=[%s] code=[%s]>", this.getClass().getName(), this.getMessage(), code);
    }
}
