/*
 * Holds the promotion counts; accountsOnDevice index 0 is shown as social accounts and index 1 as
 * mail accounts.
 */
package com.htc.backup.oobe;

// @see BackupSettings
class PromotionContent {
    final BackupSettings settings;

    PromotionContent(final BackupSettings settings) {
        this.settings = settings;
    }

    int installedApps;
    int[] accountsOnDevice;
    int phoneContacts;
    int conversations;
}
