/*
 * Callbacks an account setup view implements to learn of storage setup or failure.
 */
package com.htc.backup.provisioning;

public interface IDropboxAccountProvisioningView {

    public void onAddingDropboxAccountForHTCBackupStorage();

    public void onAddDropboxAccountFailure();

}
