// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.model;

import java.util.List;
import org.jfrog.build.api.dependency.Pattern;

/**
 * Asks for the artifacts of a build run that match the given patterns.
 */
public class BuildPatternArtifactsRequestWithRepo {
    private String buildName;
    private String buildNumber;
    private String buildRepo;
    private String project;
    private List<Pattern> patterns;

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildRepo() {
        return buildRepo;
    }

    public void setBuildRepo(String buildRepo) {
        this.buildRepo = buildRepo;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public List<Pattern> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<Pattern> patterns) {
        this.patterns = patterns;
    }
}
