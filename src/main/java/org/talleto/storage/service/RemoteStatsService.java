/*
 * Declares recording of each remote download's host, path, user agent, size and duration, plus a
 * stats flush.
 */
package org.talleto.storage.service;

import org.talleto.repo.RepoPath;

public interface RemoteStatsService {

    void fileDownloaded(String host, RepoPath repoPath, String userAgent, long fileSize,
        long duration);

    void flushStats();

}
