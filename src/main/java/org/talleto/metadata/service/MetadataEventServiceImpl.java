package org.talleto.metadata.service;

import jakarta.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.metadata.client.MetadataClient;
import org.springframework.stereotype.Service;
import org.talleto.metadata.service.indexer.InternalMetadataServiceIndexHandler;
import org.talleto.repo.RepoPath;

/**
 * The program's link to the metadata server, through its client; hands itself to the index handler at start so
 * that its create and delete tasks reach the server.
 */
@Slf4j
@Service
public class MetadataEventServiceImpl implements MetadataEventService {

    private final MetadataClient metadataClient = new MetadataClient();
    private final InternalMetadataServiceIndexHandler indexHandler;

    public MetadataEventServiceImpl(InternalMetadataServiceIndexHandler indexHandler) {
        this.indexHandler = indexHandler;
    }

    @PostConstruct
    void register() {
        indexHandler.setMetadataEventService(this);
    }

    @Override
    public MetadataClient getMetadataClient() {
        return metadataClient;
    }

    @Override
    public void deletePathFromMetadataServerUsingMetadataClient(RepoPath repoPath) {
        log.debug("Removing the package version of {} from the metadata server", repoPath);
        metadataClient.packages().deleteByPath(repoPath.getRepoKey(), repoPath.getPath());
    }
}
