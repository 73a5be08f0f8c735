/*
 * Holds the integer status codes that Transport's backup and restore methods return to the
 * framework, with TRANSPORT_OK meaning success.
 */
package com.htc.backup;

public class Transport$BackupConstants {
    public static final int AGENT_ERROR = 3;
    public static final int TRANSPORT_ERROR = 1;
    public static final int TRANSPORT_NOT_INITIALIZED = 2;
    public static final int TRANSPORT_OK = 0;
    final Transport transport;
    
    public Transport$BackupConstants(Transport transport) {
        this.transport = transport;
    }
}
