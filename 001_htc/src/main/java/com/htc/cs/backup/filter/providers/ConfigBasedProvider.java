/*
 * Builds a path filter for an item from rule sets loaded from two configs, one for backup and one
 * for restore. Each config is read twice at construction, once as SpecialPatterns and once as
 * Patterns, and the four resulting objects are shared by every filter created afterwards.
 * createFilter first picks the backup or restore side, then the per-item set if that side lists
 * the item and the general set if not, and finally the directory or file variant according to
 * isDir.
 */
package com.htc.cs.backup.filter.providers;

import android.content.Context;

import com.htc.cs.backup.filter.patterns.Patterns;
import com.htc.cs.backup.filter.patterns.SpecialPatterns;

public class ConfigBasedProvider implements FilterProvider {
    private SpecialPatterns backupSpecialPatterns;
    private Patterns backupGeneralPatterns;
    private SpecialPatterns restoreSpecialPatterns;
    private Patterns restoreGeneralPatterns;

    public ConfigBasedProvider(Context ctx) {
        backupSpecialPatterns = SpecialPatterns.initFromFile(ctx, "com.htc.boomerang_filter_backup_config");
        backupGeneralPatterns = Patterns.initFromFile(ctx, "com.htc.boomerang_filter_backup_config");
        restoreSpecialPatterns = SpecialPatterns.initFromFile(ctx, "com.htc.boomerang_filter_restore_config");
        restoreGeneralPatterns = Patterns.initFromFile(ctx, "com.htc.boomerang_filter_restore_config");
    }

    /**
     * For example, a restore request for a directory of an item listed in the restore config
     * returns a SpecialDirectoryFilter over restoreSpecialPatterns, while the same item on the
     * backup side gets a general DirectoryFilter if the backup config does not list it.
     */
    private Filter createFilter(String itemName, String path, boolean isBackup, boolean isDir) {
        if (isBackup) {
            if (backupSpecialPatterns.isSpecialItem(itemName)) {
                return (isDir ? new SpecialDirectoryFilter(backupSpecialPatterns, itemName, path)
                        : new SpecialFilter(backupSpecialPatterns, itemName, path));
            } else {
                return (isDir ? new DirectoryFilter(backupGeneralPatterns, itemName, path)
                        : new FileFilter(backupGeneralPatterns, itemName, path));
            }
        } else {
            if (restoreSpecialPatterns.isSpecialItem(itemName)) {
                return (isDir ? new SpecialDirectoryFilter(restoreSpecialPatterns, itemName, path)
                        : new SpecialFilter(restoreSpecialPatterns, itemName, path));
            } else {
                return (isDir ? new DirectoryFilter(restoreGeneralPatterns, itemName, path)
                        : new FileFilter(restoreGeneralPatterns, itemName, path));
            }
        }

    }

    @Override
    public Filter getFilter(String itemName, String path, boolean isDir) {
        // The three-argument form always treats the request as a backup.
        return createFilter(itemName, path, true, isDir);
    }

    @Override
    public Filter getFilter(String itemName, String path, boolean isDir, boolean isBackup) {
        return createFilter(itemName, path, isBackup, isDir);
    }
    
    public boolean isSpecialItem(String item, boolean isBackup) {
        if (isBackup) {
            return backupSpecialPatterns.isSpecialItem(item);
        } else {
            return restoreSpecialPatterns.isSpecialItem(item);
        }
    }
}
