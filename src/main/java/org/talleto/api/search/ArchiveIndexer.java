package org.talleto.api.search;

import javax.annotation.Nullable;

import org.talleto.async.Async;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;
import org.talleto.spring.ReloadableBean;

public interface ArchiveIndexer extends ReloadableBean {

    /**
     * Client service is used to invoke the archive indexing asynchronously.
     */
    @Async(delayUntilAfterCommit = true)
    void asyncIndexMarkedArchives();

    /**
     * Marks an to-be-indexed archive. This will trigger an asynchronous archive indexing
     */
    @Lock
    void markArchiveForIndexing(RepoPath archiveRepoPath);

    /**
     * Computes the list of all archive files that match the given path criteria and marks them as "to-be-indexed"
     * in the index table
     */
    @Async(delayUntilAfterCommit = true)
    void recursiveMarkArchivesForIndexing(@Nullable RepoPath folderPath, boolean force);

    /**
     * Will return true for an archive that is available in the archive index file, false otherwise.
     * A false result implies either the checksum is changed due to other changes on the file or the information is
     * not available in the index file by other reasons.
     */
    boolean isIndexed(RepoPath archiveRepoPath);
}
