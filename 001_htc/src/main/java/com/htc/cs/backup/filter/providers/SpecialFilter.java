/*
 * Filters a file path with the accept and exclude file regexes stored for one item in
 * SpecialPatterns. Accept is checked first, so a path that matches both lists is kept, and only an
 * exclude full match returns null. When the item has no accept or exclude file entries, those
 * lookups return null and are skipped, and the path is returned unchanged.
 */
package com.htc.cs.backup.filter.providers;

import com.htc.cs.backup.filter.patterns.SpecialPatterns;

import java.util.List;

public class SpecialFilter implements Filter {
    private String path;
    private String itemName;
    private SpecialPatterns specialPatterns;

    public SpecialFilter(SpecialPatterns specialPatterns, String itemName, String path) {
        this.itemName = itemName;
        this.path = path;
        this.specialPatterns = specialPatterns;
    }

    @Override
    public String execute() {

        List<String> accepted = this.specialPatterns.getAcceptFiles(this.itemName);

        if (accepted != null) {
            for (String _accept : accepted) {
                if (path.matches(_accept)) {
                    return path;
                }
            }
        }

        List<String> excluded = this.specialPatterns.getExcludeFiles(this.itemName);

        if (excluded != null) {
            for (String _exclude : excluded) {
                if (path.matches(_exclude)) {
                    return null;
                }
            }
            return path;
        }

        return this.path;
    }

}
