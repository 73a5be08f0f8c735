/*
 * Holds eight build-describing strings and returns each one unchanged through the IBuildInfo
 * getters. getAnonymousBuildInfo produces an instance that keeps only the placeholder defaults.
 * The protected constructor lets a subclass supply real values in one step. BuildInfoFinder falls
 * back to the anonymous form whenever it cannot load a package-specific class.
 */
package com.htc.cs.env;

/**
 * @hide
 */
public class BuildInfo implements IBuildInfo {
    /**
     * These placeholders are what every getter returns on an anonymous instance. The full
     * constructor replaces all of them.
     */
    private String gitBranch = "<unknown.git.branch>";
    private String gitCommit = "<unknown.git.commit>";
    private String moduleName = "<unknown.module.name>";
    private String moduleStatus = "<unknown.module.status>";
    private String moduleRevision = "<unknown.module.revision>";
    private String buildDate = "<unknown.build.date>";
    private String buildNumber = "<unknown.build.number>";
    private String comment = "<unknown.comment>";
    
    // Private to restrict direct use of this constructor from outside.
    // Callers should call getAnonymousBuildInfo() to create the default version of {@code BuildInfo}.
    private BuildInfo() {
        
    }
    
    /**
     * A default version of {@code BuildInfo}.
     * 
     * @return The default version of {@code BuildInfo}.
     */
    public static IBuildInfo getAnonymousBuildInfo() {
        // Each call builds a new instance. No shared copy is cached.
        return new BuildInfo();
    }
    
    /**
     * No argument is checked, so a null passed here replaces the placeholder and is later returned
     * as null.
     */
    protected BuildInfo(String gitBranch, String gitCommit, String moduleName, String moduleStatus, String moduleRevision, String buildDate, String buildNumber, String comment) {
        this.gitBranch = gitBranch;
        this.gitCommit = gitCommit;
        this.moduleName = moduleName;
        this.moduleStatus = moduleStatus;
        this.moduleRevision = moduleRevision;
        this.buildDate = buildDate;
        this.buildNumber = buildNumber;
        this.comment = comment;
    }
    
    @Override
    public String getBuildDate() {
        return buildDate;
    }

    @Override
    public String getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getGitBranch() {
        return gitBranch;
    }

    @Override
    public String getGitCommit() {
        return gitCommit;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String getModuleRevision() {
        return moduleRevision;
    }

    @Override
    public String getModuleStatus() {
        return moduleStatus;
    }

}
