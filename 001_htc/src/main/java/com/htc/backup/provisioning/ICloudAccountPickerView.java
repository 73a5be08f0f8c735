/*
 * Callbacks for a cloud account picker: receive the account list, and provisioning success.
 */
package com.htc.backup.provisioning;

import com.htc.backup.oobe.CloudListItem;

import java.util.ArrayList;

public interface ICloudAccountPickerView {
    public void onCloudAccountsListAvailable(ArrayList<CloudListItem> cloudAccounts);
    public void onCloudAccountProvisionedSuccessfully();
}
