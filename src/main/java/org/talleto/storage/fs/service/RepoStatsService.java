package org.talleto.storage.fs.service;

import org.talleto.repo.RepoStatDto.RepoStatUpdateType;

/**
 * When each repository was last downloaded from and uploaded to; buffered in memory and flushed
 * to the database.
 */
public interface RepoStatsService {

    /**
     * Records a download or upload now.
     *
     * @param originalRepoKey the repository the request named (a virtual repository), null when
     *                        the same
     */
    void update(String repoKey, RepoStatUpdateType type, String originalRepoKey);

    /**
     * Writes the buffered times to the database.
     */
    void flush();
}
