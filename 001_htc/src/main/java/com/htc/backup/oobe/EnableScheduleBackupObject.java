/*
 * Holds the opt-in checkbox's logical state for BackupSettings, which copies it back to the view
 * after every change.
 */
package com.htc.backup.oobe;

class EnableScheduleBackupObject {
    boolean isbackupEnabledCheckBoxChecked = false;
    final BackupSettings settings;

    public EnableScheduleBackupObject(BackupSettings settings, boolean bSet) {
        this.settings = settings;
        isbackupEnabledCheckBoxChecked = bSet;
    }

    /**
     * Toggles the state and returns the new value, for example false becomes true.
     */
    public boolean flipStateForBackupEnableCheckBox() {
        this.isbackupEnabledCheckBoxChecked = !isbackupEnabledCheckBoxChecked;
        return isbackupEnabledCheckBoxChecked;
    }

    public boolean isBackupEnabledCheckBoxChecked() {
        return isbackupEnabledCheckBoxChecked;
    }

    public void setBackupEnabledCheckBoxChecked(boolean checked) {
        this.isbackupEnabledCheckBoxChecked = checked;
    }
}
