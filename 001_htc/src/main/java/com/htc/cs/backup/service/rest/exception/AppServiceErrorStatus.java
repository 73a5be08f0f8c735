package com.htc.cs.backup.service.rest.exception;

import com.htc.cs.rest.exception.ServiceErrorStatus;

/**
 * Extends ServiceErrorStatus by adding custom error. Codes greater than 1000 in http statuses are
 * Invalid Status. We can add any Status to this list.
 */
public class AppServiceErrorStatus extends ServiceErrorStatus {

    public static final AppServiceErrorStatus EXAMPLE_SERVICE_ERROR = new AppServiceErrorStatus(2000,
                                                                                                "Example service error");

    public AppServiceErrorStatus(int code) {
        this(code, null);
    }

    public AppServiceErrorStatus(int code, String message) {
        super(code, message);
    }

    /**
     * directly call valueOf(code) method to get custom error status or parent service error status.
     */
    public static ServiceErrorStatus valueOf(int code) {
        ServiceErrorStatus status;
        // Codes up to and including 1000 go to the parent lookup; only higher codes reach the
        // switch below.
        if (code <= 1000) {
            status = ServiceErrorStatus.valueOf(code);
        } else {
            switch (code) {
                case 2000:
                    status = EXAMPLE_SERVICE_ERROR;
                    break;
                default:
                    // Each unknown code above 1000 yields a new instance with a null message, so
                    // repeated lookups return distinct objects.
                    status = new AppServiceErrorStatus(code);
                    break;
            }
        }
        return status;
    }
}
