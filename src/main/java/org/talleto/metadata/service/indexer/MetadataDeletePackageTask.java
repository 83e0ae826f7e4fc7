/*
 * A Runnable that deletes the metadata-service record for one repo path through
 * MetadataEventService. Unlike the create task, it catches nothing, so any exception from the
 * delete call propagates to the code running it.
 */
package org.talleto.metadata.service.indexer;

import lombok.extern.slf4j.Slf4j;

import org.talleto.metadata.service.MetadataEventService;
import org.talleto.repo.RepoPath;

@Slf4j
public class MetadataDeletePackageTask implements Runnable {

    private final MetadataEventService metadataEventService;
    private final RepoPath repoPath;

    public MetadataDeletePackageTask(
            MetadataEventService metadataEventService, RepoPath repoPath) {
        this.metadataEventService = metadataEventService;
        this.repoPath = repoPath;
    }

    @Override
    public void run() {
        log.debug("Delete package from Metadata service at {}", repoPath);
        metadataEventService.deletePathFromMetadataServerUsingMetadataClient(repoPath);
    }
}
