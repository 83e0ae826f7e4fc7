package org.talleto.storage;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jfrog.storage.binstore.BinariesInfo;
import org.talleto.api.repo.storage.RepoStorageSummaryInfo;

/**
 * The storage summary at one checkpoint: every repository's usage, the binaries, and the totals
 * per project.
 */
public class StorageSummaryInfo {

    private final Map<String, RepoStorageSummaryInfo> repoStorageSummaries;
    private final BinariesInfo binariesInfo;
    private final Map<String, Long> projectsTotalSizes;
    private final Map<String, Long> projectsTotalFilesCount;
    private final long lastUpdated;

    /**
     * Takes the current time as the checkpoint time.
     */
    public StorageSummaryInfo(Map<String, RepoStorageSummaryInfo> repoStorageSummaries, BinariesInfo binariesInfo,
            Map<String, Long> projectsTotalSizes, Map<String, Long> projectsTotalFilesCount) {
        this(repoStorageSummaries, binariesInfo, projectsTotalSizes, projectsTotalFilesCount, System.currentTimeMillis());
    }

    @JsonCreator
    private StorageSummaryInfo(@JsonProperty("repoStorageSummaries") Map<String, RepoStorageSummaryInfo> repoStorageSummaries,
            @JsonProperty("binariesInfo") BinariesInfo binariesInfo,
            @JsonProperty("projectsTotalSizes") Map<String, Long> projectsTotalSizes,
            @JsonProperty("projectsTotalFilesCount") Map<String, Long> projectsTotalFilesCount,
            @JsonProperty("lastUpdated") long lastUpdated) {
        this.repoStorageSummaries = repoStorageSummaries != null ? repoStorageSummaries : Map.of();
        this.binariesInfo = binariesInfo;
        this.projectsTotalSizes = projectsTotalSizes != null ? projectsTotalSizes : Map.of();
        this.projectsTotalFilesCount = projectsTotalFilesCount != null ? projectsTotalFilesCount : Map.of();
        this.lastUpdated = lastUpdated;
    }

    /**
     * @return repository key to its usage
     */
    public Map<String, RepoStorageSummaryInfo> getRepoStorageSummaries() {
        return repoStorageSummaries;
    }

    public BinariesInfo getBinariesInfo() {
        return binariesInfo;
    }

    /**
     * @return project key to the bytes its repositories use
     */
    public Map<String, Long> getProjectsTotalSizes() {
        return projectsTotalSizes;
    }

    /**
     * @return project key to the number of files in its repositories
     */
    public Map<String, Long> getProjectsTotalFilesCount() {
        return projectsTotalFilesCount;
    }

    /**
     * @return the checkpoint time, epoch milliseconds
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return bytes used by all repositories
     */
    @JsonIgnore
    public long getTotalSize() {
        return repoStorageSummaries.values().stream().mapToLong(RepoStorageSummaryInfo::getUsedSpace).sum();
    }

    @JsonIgnore
    public long getTotalFiles() {
        return repoStorageSummaries.values().stream().mapToLong(RepoStorageSummaryInfo::getFilesCount).sum();
    }

    @JsonIgnore
    public long getTotalFolders() {
        return repoStorageSummaries.values().stream().mapToLong(RepoStorageSummaryInfo::getFoldersCount).sum();
    }
}
