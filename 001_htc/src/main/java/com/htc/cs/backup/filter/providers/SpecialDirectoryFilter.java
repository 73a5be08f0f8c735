/*
 * Applies one item's directory rules from SpecialPatterns to a path. Accept regexes are tried
 * first and return the path on a full match, then exclude regexes return null on a full match. A
 * null list, which means the item has no entry in that map, is skipped, so an item with no
 * directory rules lets every path pass.
 */
package com.htc.cs.backup.filter.providers;

import com.htc.cs.backup.filter.patterns.SpecialPatterns;

import java.util.List;

public class SpecialDirectoryFilter implements Filter {
    private String path;
    private String itemName;
    private SpecialPatterns specialPatterns;

    public SpecialDirectoryFilter(SpecialPatterns specialPatterns, String itemName, String path) {
        this.itemName = itemName;
        this.path = path;
        this.specialPatterns = specialPatterns;
    }

    @Override
    public String execute() {
        List<String> accepted = this.specialPatterns.getAcceptDirectories(this.itemName);

        if (accepted != null) {
            for (String _accept : accepted) {
                if (path.matches(_accept)) {
                    return path;
                }
            }
        }
        List<String> excludated = this.specialPatterns.getExcludeDirectories(this.itemName);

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
