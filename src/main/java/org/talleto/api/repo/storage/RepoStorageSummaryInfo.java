package org.talleto.api.repo.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The storage used by one repository: its folders, files and bytes, with its kind, package type
 * and project.
 */
public class RepoStorageSummaryInfo {

    /**
     * The kind of a repository in the storage summary; NA when the repository has no config.
     */
    public enum RepositoryType {
        LOCAL, REMOTE, CACHE, VIRTUAL, FEDERATED, NA
    }

    private final String repoKey;
    private final RepositoryType repoType;
    private final long foldersCount;
    private final long filesCount;
    private final long usedSpace;
    private final String type;
    private String projectKey;

    /**
     * @param type the display name of the repository's package type
     */
    @JsonCreator
    public RepoStorageSummaryInfo(@JsonProperty("repoKey") String repoKey,
            @JsonProperty("repoType") RepositoryType repoType,
            @JsonProperty("foldersCount") long foldersCount,
            @JsonProperty("filesCount") long filesCount,
            @JsonProperty("usedSpace") long usedSpace,
            @JsonProperty("type") String type,
            @JsonProperty("projectKey") String projectKey) {
        this.repoKey = repoKey;
        this.repoType = repoType;
        this.foldersCount = foldersCount;
        this.filesCount = filesCount;
        this.usedSpace = usedSpace;
        this.type = type;
        this.projectKey = projectKey;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public RepositoryType getRepoType() {
        return repoType;
    }

    public long getFoldersCount() {
        return foldersCount;
    }

    public long getFilesCount() {
        return filesCount;
    }

    /**
     * @return bytes used by the repository's files
     */
    public long getUsedSpace() {
        return usedSpace;
    }

    /**
     * @return the display name of the repository's package type
     */
    public String getType() {
        return type;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }
}
