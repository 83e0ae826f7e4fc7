package org.talleto.metadata.service;

import org.jfrog.metadata.client.MetadataClient;
import org.talleto.repo.RepoPath;

/**
 * The program's link to the metadata server: its client, and the removal of a deleted lead file's package
 * version. An implementation hands itself to the index handler
 * ({@code MetadataServiceIndexHandler.setMetadataEventService}).
 */
public interface MetadataEventService {

    MetadataClient getMetadataClient();

    /**
     * Removes from the metadata server the package version whose lead file was the path.
     */
    void deletePathFromMetadataServerUsingMetadataClient(RepoPath repoPath);
}
