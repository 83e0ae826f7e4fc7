/*
 * Contract for recording one file download, with its client, path, user, time and size, and for
 * flushing collected statistics.
 */
package org.talleto.storage.service;

import org.talleto.repo.RepoPath;

public interface StatsDelegatingService {

    void fileDownloaded(String repoKey, String remoteAddress, RepoPath repoPath, String userName, long downloadTime, long fileSize);

    void flushStats();
}
