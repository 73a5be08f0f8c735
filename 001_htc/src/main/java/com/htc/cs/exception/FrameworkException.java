package com.htc.cs.exception;

/**
 * Root of the framework's own failures. Unchecked, so framework calls that declare nothing (such as
 * ResourceCallable.callResource()) can throw it; the resource proxies catch it and map it to app
 * exceptions.
 */
public class FrameworkException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FrameworkException() {
        super();
    }

    public FrameworkException(String detailMessage) {
        super(detailMessage);
    }

    public FrameworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FrameworkException(Throwable throwable) {
        super(throwable);
    }
}
