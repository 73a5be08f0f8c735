/*
 * Holds the outcome of a backup step: an error message, a list of produced files, or neither,
 * which means the step was skipped.
 */
package com.htc.cs.backup.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BackupResult {

    public static final BackupResult SKIP = new BackupResult();
    public static final BackupResult FAILED = new BackupResult("failed");

    public BackupResult(String message) {
        error = message;
    }

    /**
     * With no files, results stays the empty list, so skip() is true and getFirst() returns null.
     */
    public BackupResult(File ...files) {
        if (files.length > 0) {
            results = Arrays.asList(files);
        }
    }

    public File getFirst() {
        return results.size() > 0 ? results.get(0) : null;
    }

    public List<File> getResults() { return results; }

    public String getError() {
        return error;
    }

    public boolean isOk() {
        return error == null;
    }

    public boolean skip() {
        return results.size() == 0;
    }

    private List<File> results = Collections.emptyList();
    private String error = null;
}
