/*
 * String constants shared by the backup parser: the archive's magic first line, the path prefixes
 * for app and shared-storage entries, the domain directory tokens accepted under an app, and the
 * manifest file name.
 */
package com.htc.cs.backup.parse;

public class Constants {

	public static final String BACKUP_FILE_HEADER = "ANDROID BACKUP\n";
    public static final String APPS_PREFIX = "apps/";

    /**
     * Each of the domain tokens from here to CACHE_DIR can be the first path segment after the
     * package name of an apps/ entry; the parser rejects any other segment there.
     */
    public static final String APK_DIR      = "a";    // contains the .apk files
    public static final String DATA_DIR     = "f";
    public static final String DATABASE_DIR = "db";
    public static final String ROOT_DIR     = "r";
    public static final String SHAREDPREFS_DIR  = "sp";
    public static final String OBB_DIR      = "obb";    // contains OBBs
    public static final String CACHE_DIR    = "c";    // contains cache files
    public static  final String SHARED_PREFIX = "shared/";
    public static final String SHARED_DIR   = "shared";
    public static final String PROCESS_BACKUP = "Backup";
    public static final String PROCESS_RESTORE = "Restore";


    public static final String BACKUP_MANIFEST_FILENAME = "_manifest";


}
