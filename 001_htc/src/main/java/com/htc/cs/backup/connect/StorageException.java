/*
 * Checked storage failure carrying a Reason, so callers can tell space, authentication,
 * authorization and network problems apart and react to each.
 */
package com.htc.cs.backup.connect;

import com.htc.cs.backup.service.model.AppException;

public class StorageException extends AppException {
    private static final long serialVersionUID = -1434849852887168712L;

    public enum Reason {
        OUT_OF_SPACE, NEED_AUTH, NETWORK_ERROR, NO_AUTHORIZATION
    }

    private Reason reason;

    public StorageException(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
