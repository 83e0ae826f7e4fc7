// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.rest.artifacts;

import java.util.List;
import org.jfrog.common.archive.ArchiveType;

/**
 * Asks for the artifacts of a build (by number, or by status such as "LATEST"), optionally only from some repositories, mapped to output paths and archived as the given type.
 */
public class BuildArtifactsRequest {
    private String buildName;
    private String buildNumber;
    private String buildStatus;
    private String buildRepo;
    private String project;
    private List<String> repos;
    private List<BuildArtifactsMapping> mappings;
    private ArchiveType type;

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

    public String getBuildStatus() {
        return buildStatus;
    }

    public void setBuildStatus(String buildStatus) {
        this.buildStatus = buildStatus;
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

    public List<String> getRepos() {
        return repos;
    }

    public void setRepos(List<String> repos) {
        this.repos = repos;
    }

    public List<BuildArtifactsMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<BuildArtifactsMapping> mappings) {
        this.mappings = mappings;
    }

    public ArchiveType getType() {
        return type;
    }

    public void setType(ArchiveType type) {
        this.type = type;
    }
}
