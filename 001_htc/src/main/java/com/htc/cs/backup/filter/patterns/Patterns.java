/*
 * Holds four regex lists for accepted and excluded files and directories, filled from one named
 * filter config by FilterConfigParser.initGeneralCases. initFromFile is the only way shown to
 * build a loaded instance. If parsing throws, the message is logged and the lists keep whatever
 * had been added before the failure. Getters return the live lists and setters replace them, so
 * callers and the filters built on this object share the same list objects.
 */
package com.htc.cs.backup.filter.patterns;

import android.content.Context;

import com.htc.cs.backup.filter.util.FilterConfigParser;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Patterns {
    private final static Logger LOGGER = LoggerFactory.getLogger(Patterns.class);
    private List<String> acceptDirectoryList = new ArrayList<String>();
    private List<String> acceptFileList = new ArrayList<String>();
    private List<String> excludeDirectoryList = new ArrayList<String>();
    private List<String> excludeFileList = new ArrayList<String>();

    public static Patterns initFromFile(Context ctx, String file) {
        Patterns pat = new Patterns();
        pat.init(ctx, file);
        return pat;
    }

    private Patterns init(Context ctx, String file) {
        try {
            // The parser fills the lists passed here in place, in the order file accept, file
            // exclude, directory accept, directory exclude, which differs from the order of the
            // fields.
            FilterConfigParser.initGeneralCases(ctx, file, acceptFileList, excludeFileList,
                    acceptDirectoryList, excludeDirectoryList);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
        }

        return this;
    }

    public List<String> getAcceptFileList() {
        return acceptFileList;
    }

    public List<String> getExcludeFileList() {
        return excludeFileList;
    }

    public List<String> getAcceptDirectoryList() {
        return acceptDirectoryList;
    }

    public List<String> getExcludeDirectoryList() {
        return excludeDirectoryList;
    }

    public void setAcceptFileList(List<String> list) {
        this.acceptFileList = list;
    }

    public void setExcludeFileList(List<String> list) {
        this.excludeFileList = list;
    }

    public void setAcceptDirectoryList(List<String> list) {
        this.acceptDirectoryList = list;
    }

    public void setExcludeDirectoryList(List<String> list) {
        this.excludeDirectoryList = list;
    }

}
