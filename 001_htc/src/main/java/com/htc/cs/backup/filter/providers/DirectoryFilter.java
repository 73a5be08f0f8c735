/*
 * Tests a directory path against the general directory rules. It returns the path when any accept
 * regex matches the whole path, null when an exclude regex matches, and the path otherwise, so an
 * accept match wins over an exclude match.
 */
package com.htc.cs.backup.filter.providers;

import com.htc.cs.backup.filter.patterns.Patterns;

public class DirectoryFilter implements Filter {
    private String path;
    private Patterns patterns;

    public DirectoryFilter(Patterns patterns, String itemName, String path) {
        this.path = path;
        this.patterns = patterns;
    }

    @Override
    public String execute() {
        for (String _accept : this.patterns.getAcceptDirectoryList()) {
            if (path.matches(_accept)) {
                return path;
            }
        }

        for (String _exclude : this.patterns.getExcludeDirectoryList()) {
            if (path.matches(_exclude)) {
                return null;
            }
        }
        return this.path;
    }

}
