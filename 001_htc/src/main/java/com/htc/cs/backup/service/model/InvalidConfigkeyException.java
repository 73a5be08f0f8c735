/*
 * Exception for a configuration key that could not be found. Its integer code tells which source
 * lacked the key: 1 for the DM config, 2 for the app config, 3 for app overrides.
 */
package com.htc.cs.backup.service.model;

public class InvalidConfigkeyException extends AppException {
    private static final long serialVersionUID = 1L;

    public static final int DM_CONFIG_KEY_NOT_FOUND = 1;

    public static final int APP_CONFIG_KEY_NOT_FOUND = 2;

    public static final int APP_OVERRIDE_CONFIG_KEY_NOT_FOUND = 3;

    private int code;

    /**
     * Leaves code at 0, which matches none of the three constants, and sets no message.
     */
    public InvalidConfigkeyException() {
        // default exception does nothing
    }

    public InvalidConfigkeyException(int code, String message) {
        super(message);
        this.code = code;
    }

    public InvalidConfigkeyException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The cause part is added only when a cause was given, so the short form ends right after
        // the code.
        if (getCause() != null) {
            return String.format("<%s: message=[%s] code=[%s] cause=[%s]>",
                                 this.getClass().getName(),
                                 this.getMessage(),
                                 code,
                                 this.getCause());
        } else {
            return String.format("<%s: message=[%s] code=[%s]>",
                                 this.getClass().getName(),
                                 this.getMessage(),
                                 code);
        }
    }
}
