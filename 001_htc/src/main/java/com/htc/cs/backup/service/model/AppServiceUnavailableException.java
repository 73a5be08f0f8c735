package com.htc.cs.backup.service.model;

import java.util.Date;

/**
 * The service is temporarily unavailable. Keeps the retry-after date the server sent, which may be
 * null when it sent none.
 */
public class AppServiceUnavailableException extends AppException {
    private static final long serialVersionUID = 1L;

    private Date retryAfter;

    public AppServiceUnavailableException(Date retryAfter) {
        super("Service unavailable, retry after " + retryAfter);
        this.retryAfter = retryAfter;
    }

    public Date getRetryAfter() {
        return retryAfter;
    }
}
