/*
 * States that drive the picker activity's provisioning step machine.
 */
package com.htc.backup.provisioning;

enum CloudAccountPickerActivity$ProvisioningState {

    INIT, START, INPROGRESS, INPROGRESS_OTHER_GOOGLE, INPROGRESS_DROPBOX, INPROGRESS_PREVIOUS, COMPLETE, FAILED, BACK_KEY;
}
