/*
 * Applies the general file rules to one path using String.matches, so each regex must match the
 * entire path. An accept match returns the path even if an exclude regex also matches, and an
 * exclude match returns null. A path that matches neither list, or meets null lists, is returned
 * unchanged.
 */
package com.htc.cs.backup.filter.providers;

import com.htc.cs.backup.filter.patterns.Patterns;

import java.util.List;

public class FileFilter implements Filter {
    private String path;
    private Patterns patterns;

    public FileFilter(Patterns patterns, String itemName, String path) {
        this.path = path;
        this.patterns = patterns;
    }

    @Override
    public String execute() {

        List<String> accepted = this.patterns.getAcceptFileList();
        if (accepted != null) {
            for (String _accept : accepted) {
                if (path.matches(_accept)) {
                    return path;
                }
            }
        }

        List<String> excludated = this.patterns.getExcludeFileList();

        if (excludated != null) {
            for (String _exclude : excludated) {
                if (path.matches(_exclude)) {
                    return null;
                }
            }
            return path;
        }
        return this.path;
    }

}
