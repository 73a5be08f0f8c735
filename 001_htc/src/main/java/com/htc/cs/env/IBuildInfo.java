package com.htc.cs.env;

/**
 * Build metadata of one library module or app.
 * @hide
 */
public interface IBuildInfo {
    public String getBuildDate();

    public String getBuildNumber();

    public String getComment();

    public String getGitBranch();

    public String getGitCommit();

    public String getModuleName();

    public String getModuleRevision();

    public String getModuleStatus();
}
