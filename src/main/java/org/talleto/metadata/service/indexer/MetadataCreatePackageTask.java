/*
 * A Runnable that creates or updates one package record in the metadata service through the client
 * held by MetadataEventService. The repo path is used only in log messages.
 */
package org.talleto.metadata.service.indexer;

import lombok.extern.slf4j.Slf4j;

import org.talleto.metadata.service.MetadataEventService;
import org.talleto.repo.RepoPath;
import org.jfrog.metadata.client.model.MetadataPackage;

@Slf4j
public class MetadataCreatePackageTask implements Runnable {

    private final MetadataEventService metadataEventService;
    private final MetadataPackage metadataPackage;
    private final RepoPath repoPath;

    public MetadataCreatePackageTask(
            MetadataEventService metadataEventService, MetadataPackage metadataPackage, RepoPath repoPath) {
        this.metadataEventService = metadataEventService;
        this.metadataPackage = metadataPackage;
        this.repoPath = repoPath;
    }

    @Override
    public void run() {
        log.debug("Creating/updating package metadata for '{}' ({})", metadataPackage.getPkgid(), repoPath);
        try {
            // Any exception is logged with the package id and swallowed, so run never throws and
            // whatever executes the task sees normal completion.
            metadataEventService.getMetadataClient().packages().createOrUpdate(metadataPackage);
        } catch (Exception e) {
            log.error("Failed to create or update package ({}) in Metadata Service with an error: {}",
                    metadataPackage.getPkgid(), e.getMessage(), e);
        }
    }
}
