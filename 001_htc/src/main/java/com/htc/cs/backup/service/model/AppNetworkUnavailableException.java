package com.htc.cs.backup.service.model;

/**
 * No usable network for the request; the code is the client communication status code. A kind of
 * server communication failure, so it passes where AppServerCommunicationException is declared.
 */
public class AppNetworkUnavailableException extends AppServerCommunicationException {
    private static final long serialVersionUID = 1L;

    public AppNetworkUnavailableException(int code, String message) {
        super(code, message, null);
    }

    @Override
    public String toString() {
        return String.format("<%s: message=[%s] code=[%s]>", this.getClass().getName(), this.getMessage(), getCode());
    }
}
