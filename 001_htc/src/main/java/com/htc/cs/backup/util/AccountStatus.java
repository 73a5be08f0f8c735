package com.htc.cs.backup.util;

/**
 * Helper class to cache account names to detect changes.
 */
public class AccountStatus {

    /**
     * Creates an account status that has not changed.
     */
    public AccountStatus(String currentName) {
        this(currentName, currentName);
    }

    /**
     * Creates an account status with account name changes.
     */
    public AccountStatus(String currentName, String oldName) {
        // Null names are stored as "", so exists() and hasChanged() never see null and a null name
        // counts the same as an empty one.
        this.current   = currentName == null ? "" : currentName;
        this.old       = oldName == null ? "" : oldName;
    }

    /**
     * An empty status that represents a missing account.
     */
    public static final AccountStatus NONE =
        new AccountStatus("", "");

    /**
     * @return true if a current account name is defined.
     */
    public boolean exists() {
        return !current.isEmpty();
    }

    /**
     * @return true if the account name exists and not changed.
     */
    public boolean existsUnchanged() {
        return (exists() && !hasChanged());
    }

    /**
     * @return returns the name of the current account, if any
     */
    public String getCurrentName() {
        return current;
    }

    /**
     * @return returns the name of the previous account, if any
     */
    public String getOldName() {
        return old;
    }

    /**
     * @return true if the name of the account has changed.
     */
    public boolean hasChanged() {
        return !current.equals(old);
    }

    private final String current;
    private final String old;
}
