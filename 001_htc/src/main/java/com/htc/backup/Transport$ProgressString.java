/*
 * Supplies the intent actions that Transport's sendProgress sends to the BackupRestoreManager
 * service to report backup and restore progress; the package name, or the package count for
 * RestoreStart, travels in the "data" extra.
 */
package com.htc.backup;

public class Transport$ProgressString {
    public static final String BackupError = "TransportBackupError";
    public static final String BackupFinish = "TransportBackupFinish";
    public static final String BackupPackage = "TransportBackupPackage";
    public static final String BackupPackageError = "TransportBackupPackageError";
    public static final String RestoreError = "TransportRestoreError";
    public static final String RestoreFinish = "TransportRestoreFinish";
    public static final String RestorePackage = "TransportRestorePackage";
    public static final String RestorePackageError = "TransportRestorePackageError";
    public static final String RestoreStart = "TransportRestoreStart";
    /**
     * Every action string above begins with this value.
     */
    public static final String prefix = "Transport";
    final Transport transport;
    
    public Transport$ProgressString(Transport transport) {
        this.transport = transport;
    }
}
