package com.htc.cs.backup.service.model;

/**
 * The exchange with the server failed (connector or unhandled response status); the code is the
 * response status code and the cause, if any, the status's throwable.
 */
public class AppServerCommunicationException extends AppException {
    private static final long serialVersionUID = 1L;

    private int code;

    public AppServerCommunicationException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.format("<%s: message=[%s] code=[%s] cause=[%s]>", this.getClass().getName(), this.getMessage(),
                code, this.getCause());
    }
}
