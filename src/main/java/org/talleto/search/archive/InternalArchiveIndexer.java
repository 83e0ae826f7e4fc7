package org.talleto.search.archive;

import org.talleto.api.search.ArchiveIndexer;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.common.Lock;

/**
 * Internal archive indexing API to trigger archive indexing on demand
 */
public interface InternalArchiveIndexer extends ArchiveIndexer {

    /**
     * Tries to index the archive pointed by the given repo path
     *
     * @return True if the archive was found indexed, false otherwise
     */
    @Lock
    boolean index(RepoPath archiveResourcePath);

    /**
     * Triggers indexing of the queued archives
     */
    void triggerQueueIndexing();

    /**
     * Checks if archive indexing is disabled
     *
     * @param centralConfig Central config descriptor
     * @return true if archive indexing is disabled
     */
    boolean isArchiveIndexDisabled(CentralConfigDescriptor centralConfig);
}
