/*
 * Shared keys, request codes and result codes for the setup screens, plus getConstantName, which
 * turns a request or result code into a label for logs. Result codes (-1, 0, 2, 3, 4) and request
 * codes (87 to 102) do not overlap, so one switch can name both.
 */
package com.htc.backup.oobe;

import java.util.Date;

public class OobeConstants {

    public static final String EXTRA_DROPBOX_INIT = "dropbox_init";
    public static final String EXTRA_MANIFESTS = "manifests";
    public static final String EXTRA_RESET_PHONE = "ResetPhone";

    /**
     * Request codes sit in one consecutive block, so a new code should avoid reusing these values.
     */
    public final static int SANITYCHECK_REQ = 87;
    public final static int CHOOSE_GOOGLE_ACCOUNT_REQ = 88;
    public static final int CLOUD_STORAGE_PICKER_REQ = 90;
    public static final int GDRIVE_ACCESS_REQ = 91;
    public static final int ADD_GOOGLE_ACCOUNT_REQ = 92;
    public static final int DROPBOX_INSTALL_REQ = 93;
    public static final int SCHEDULE_REQ = 94;
    public static final int RESTORE_REQ = 95;
    public static final int PROVISIONER_REQ = 96;
    public static final int ADD_HTC_ACCOUNT_REQ = 97;
    public static final int DROPBOX_AUTH_REQ = 98;

    public static final int DROPBOX_SIGNIN_REQ = 99;
    /**
     * These codes are used as result values, for example DROPBOX_AUTH_FAILED is set by
     * OobeCloudAuthInvoker when storage is still not initialized.
     */
    public static final int DROPBOX_SIGNEDIN_RESULT = 100;
    public static final int DROPBOX_AUTH_FAILED = 101;
    public static final int SHOW_NOTIFICATION = 102;
    public static final String ACCOUNT_TYPE_HTC = "com.htc.cs";
    /**
     * The Unix epoch, 0 milliseconds.
     */
    public static final Date ZERO_DATE = new Date(0);
    public static final String dropbox_signup = "dropbox_signup";
    public static final String switch_dropbox = "switch_dropbox";

    /**
     * Equal to the platform's Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so values from
     * either source compare equal.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_ACTIVITY_CANCEL = 0;
    public static final int RESULT_BACK_KEY = 2;
    public static final int RESULT_RETRY = 3;
    public static final int RESULT_CANCEL = 4;

    public static final String ACCOUNT_TOKEN_HTC = "default";
    
    /**
     * Returns the constant name for known codes, except that 0 is labelled RESULT_CANCELED; any
     * other value yields UNKNOWN followed by the number, so 101 gives UNKNOWN101.
     */
    public static String getConstantName(int result) {
        switch (result) {
        case RESULT_OK:
            return "RESULT_OK";
        case RESULT_ACTIVITY_CANCEL:
            return "RESULT_CANCELED";
        case RESULT_BACK_KEY:
            return "RESULT_BACK_KEY";
        case RESULT_CANCEL:
            return "RESULT_CANCEL";
        case SANITYCHECK_REQ:
            return "SANITYCHECK_REQ";
        case CLOUD_STORAGE_PICKER_REQ:
            return "CLOUD_STORAGE_PICKER_REQ";
        case GDRIVE_ACCESS_REQ:
            return "GDRIVE_ACCESS_REQ";
        case ADD_GOOGLE_ACCOUNT_REQ:
            return "ADD_GOOGLE_ACCOUNT_REQ";
        case DROPBOX_INSTALL_REQ:
            return "DROPBOX_INSTALL_REQ";
        case SCHEDULE_REQ:
            return "SCHEDULE_REQ";
        case RESTORE_REQ:
            return "RESTORE_REQ";
        case PROVISIONER_REQ:
            return "PROVISIONER_REQ";
        case ADD_HTC_ACCOUNT_REQ:
            return "ADD_HTC_ACCOUNT_REQ";
        case DROPBOX_AUTH_REQ:
            return "DROPBOX_AUTH_REQ";
        case DROPBOX_SIGNIN_REQ:
            return "DROPBOX_SIGNIN_REQ";
        case DROPBOX_SIGNEDIN_RESULT:
            return "DROPBOX_SIGNEDIN_RESULT";
            
        default:
            return "UNKNOWN" + result;
        }
    }

}
