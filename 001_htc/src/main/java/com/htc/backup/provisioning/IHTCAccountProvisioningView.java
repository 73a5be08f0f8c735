package com.htc.backup.provisioning;

/**
 * Callbacks through which HTC account provisioning reports back to its view: adding the HTC
 * account, adding a legacy one, or looking up its name.
 */
public interface IHTCAccountProvisioningView {

    /**
     * process flow when adding the HTC account failed
     */
    void onAddHTCAccountFailure();

    /**
     * process flow when adding the HTC account succeeded
     */
    void onAddHTCAccountSuccess();

    /**
     * process flow when a legacy HTC account was added.
     */
    void onAddLegacyHTCAccountSuccess(TempLegacyHTCAccount acc);

    /**
     * process flow if HTC account not found or not accessible on the device
     */
    void onGetHTCAccountNameFailure();

    /**
     * process flow with the account name obtained for provisioning Google drive as storage.
     */
    void onGetHTCAccountNameSuccess(String accountName);
}
