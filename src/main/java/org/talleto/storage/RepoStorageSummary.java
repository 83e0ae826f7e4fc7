/*
 * Immutable counts for one repository, whose equality and hash use only the repository key, so two
 * summaries of one repository collapse into one entry of a set or map.
 */
package org.talleto.storage;

import java.util.Objects;

/**
 * The counted content of one repository, as the database reports it.
 */
public class RepoStorageSummary {

    private final String repoKey;
    private final long foldersCount;
    private final long filesCount;
    private final long usedSpace;

    public RepoStorageSummary(String repoKey, long foldersCount, long filesCount, long usedSpace) {
        this.repoKey = repoKey;
        this.foldersCount = foldersCount;
        this.filesCount = filesCount;
        this.usedSpace = usedSpace;
    }

    public String getRepoKey() {
        return repoKey;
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

    @Override
    public boolean equals(Object o) {
        // Counts are ignored: ("libs", 3, 10, 500) and ("libs", 4, 12, 900) are equal.
        return this == o || (o instanceof RepoStorageSummary that && Objects.equals(repoKey, that.repoKey));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(repoKey);
    }
}
