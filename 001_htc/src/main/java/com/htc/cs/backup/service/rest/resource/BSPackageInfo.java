/*
 * Carries one package's name and version code, which together with the checksum form APK request
 * URIs, plus its local filename, size and backed-up flag.
 */
package com.htc.cs.backup.service.rest.resource;

public class BSPackageInfo {

    private boolean backedUp = false;

    private final String packageName;

    private final int version;

    private String filename;

    private String checksum;

    private String checksumB64;
    
    /**
     * Read by APKClientResource for logging and the upload representation size; 0 until setSize is
     * called.
     */
    private long size;

    /**
     * For a local APK: filename is set and backedUp stays false, while checksum and size stay
     * unset until their setters run.
     */
    public BSPackageInfo(String packageName,
                         int version,
                         String filename) {

        super();
        this.packageName = packageName;
        this.filename = filename;
        this.version = version;
    }

    /**
     * Without a file: filename, checksum and size keep their defaults of null, null and 0.
     */
    public BSPackageInfo(String packageName,
                         int version,
                         boolean backedUp) {

        super();
        this.packageName = packageName;
        this.version = version;
        this.backedUp = backedUp;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public String getChecksumB64() {
        return this.checksumB64;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public long getSize() {
        return size;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isBackedUp() {
        return backedUp;
    }

    public void setBackedUp(boolean backedUp) {
        this.backedUp = backedUp;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setChecksumB64(String checksumB64) {
        this.checksumB64 = checksumB64;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // Leaves out size and backedUp.
        return "BSPackageInfo [packageName=" + packageName + ", version=" + version + ", filename=" + filename
               + ", checksum=" + checksum + ", checksumB64=" + checksumB64 + "]";
    }
}
