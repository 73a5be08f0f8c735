/*
 * Callbacks through which the Google provisioning presenter and its tasks report progress and
 * failures.
 */
package com.htc.backup.provisioning;

public interface IGoogleAccountProvisioningView {

    public void onAddingGoogleAccountForHTCBackupStorage();

    public void onAddGoogleAccountFailure();

    public void onSelectedGoogleAccountNotInDevice();

}
