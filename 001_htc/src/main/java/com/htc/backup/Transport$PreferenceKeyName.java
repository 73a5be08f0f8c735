/*
 * Names the default shared-preference keys Transport writes: a string set of the package names it
 * has backed up, and a boolean set while a backup or restore is running.
 */
package com.htc.backup;

public class Transport$PreferenceKeyName {
    public static final String PackagesInBackup = "PackagesInBackup";
    public static final String RestoreSetName = "RestoreSetName";
    public static final String TransportActive = "TransportActive";
    final Transport transport;
    
    public Transport$PreferenceKeyName(Transport transport) {
        this.transport = transport;
    }
}
