package org.talleto.storage.fs.service;

import org.talleto.repo.RepoPath;

/**
 * Download statistics of stored files.
 */
public interface StatsService {

    /**
     * Counts one download of the file.
     *
     * @param downloadedTime         epoch milliseconds
     * @param fromAnotherArtifactory whether another server downloaded it (counted as a remote download)
     */
    void fileDownloaded(RepoPath repoPath, String downloadedBy, long downloadedTime, boolean fromAnotherArtifactory);
}
