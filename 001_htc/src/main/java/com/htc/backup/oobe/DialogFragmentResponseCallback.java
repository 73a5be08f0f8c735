/*
 * Declares string constants naming dialogs and responses, callbacks for a named dialog being
 * dismissed or cancelled, and a query returning the calling activity's intension string.
 */
package com.htc.backup.oobe;

public interface DialogFragmentResponseCallback {
	/**
	 * Interface fields are implicitly public, static and final, so every implementer and caller
	 * shares these exact string values.
	 */
	public String IS_CALLED_FOR_BACKUP = "backup";
	public String IS_CALLED_FOR_RESTORE = "restore";
	public String DIALOG_NOBACKUP = "noBackup";
	public String DIALOG_STORAGE_LOW = "storageLow";
	public String DIALOG_BADBACKUP = "badBackup";
	public String DIALOG_RESPONSE_WIFI = "wifi";
	public String DIALOG_RESPONSE_MOBILE = "mobile";
	public String DIALOG_RESPONSE_CANCEL = "cancel";
	public String DIALOG_SWITCH_CLOUD_ACCOUNT = "switchCloudAccount";
	public String DIALOG_INCORRECT_SA = "incorrectCloudSA";
	public String DIALOG_NOT_OWNER_OK = "notOwnerOk";
	public String DIALOG_NOT_OWNER_CANCEL = "notOwnerCancel";
	public String DIALOG_NO_BACKUP_SERVICE_OK = "noBackupServiceOk";
	public String DIALOG_NO_BACKUP_SERVICE_CANCEL = "noBackupServiceCancel";
	public String DIALOG_NO_PERMISSIONS_OK = "noPermissionsOk";
	public String DIALOG_NOT_DM_AUTHORIZED = "noDMAuthorization";
	public String CONTEXTURAL_RESPONSE_YES = "backupsettings";
	public String CONTEXTURAL_RESPONSE_NO = "no_backupsettings";
	public String CONTEXTURAL_RESPONSE_LATER = "not_now_backupsettings";
	public String CONTEXTURAL_RESPONSE_NEVER = "never_backupsettings";

	public void onDialogDismiss(String dialog_name);
	public void onDialogCancel(String dialog_name);
	public String returnCallingActivityIntension();	 	
}
