package com.htc.cs.backup.service.rest.exception;

import com.htc.cs.backup.service.model.AppException;

/**
 * This exception indicates that server is requesting a (re)initialization of the client.
 */
public class NeedsInitializationException extends AppException {

    /**
     * The server chooses which kind of reinitialization the caller should perform.
     */
    public static enum Action {
        FULL_RESET, JUST_INIT, JUST_INIT_RESTORE, CLOUD_ACCOUNT_CHANGED, CLOUD_TYPE_CHANGED
    };

    private static final long serialVersionUID = 1L;

    private Action action;

    /**
     * The action is stored as given, so getAction can return null.
     */
    public NeedsInitializationException(Action action) {
        super();
        this.action = action;
    }

    public Action getAction() {
        return this.action;
    }
}
