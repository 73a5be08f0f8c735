/*
 * Pairs each kind of progress update with the broadcast action that carries it and the intent
 * extra key that holds its value. BackupStatus.updateProgress matches TOTAL_PACKAGES.updateAction
 * and reads the package count or the done flag under updateProgress.
 */
package com.htc.backup.state;

/*
 * Broadcast actions and extra keys for progress updates.
 */
public enum Progress
{
    BACKUP_PROGRESS("com.htc.backup.update_backup_progress","backup_progress"),
    RESTORE_PROGRESS("com.htc.backup.update_restore_progress","restore_progress"),
    TOTAL_PACKAGES("com.htc.backup.update_total_packages","total");

    final public String updateAction;
    final public String updateProgress;

    private Progress( String updateAction, String updateProgress )
    {
        this.updateAction = updateAction;
        this.updateProgress = updateProgress;
    }

}
