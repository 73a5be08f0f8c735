// Stand-in for the Sina VDisk SDK (com.vdisk.net.exception.VDiskException): a failed VDisk call.
package com.vdisk.net.exception;

public class VDiskException extends Exception {
    private static final long serialVersionUID = 1L;

    /** HTTP status of the VDisk answer (401, 404, 507, ...), or 0 when the call failed locally. */
    public final int error;

    public VDiskException(int error, String message) {
        super(error + " " + message);
        this.error = error;
    }

    public VDiskException(String message, Throwable cause) {
        super(message, cause);
        this.error = 0;
    }
}
