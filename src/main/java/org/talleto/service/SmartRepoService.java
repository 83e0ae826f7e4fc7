package org.talleto.service;

import org.talleto.fs.RepoResource;
import org.springframework.stereotype.Service;

/**
 * Implementers intercept download requests.
 */
@Service
public interface SmartRepoService {
    /**
     * Called when a file is downloaded.
     * @param resource - the resource that would be downloaded
     */
    void onFileDownload(RepoResource resource);

    boolean updateProperties(RepoResource resource);

    boolean isArtifactMarkedAsRemoteDeleted(RepoResource resource);

    /**
     * Takes a repo key rather than a resource, so it can be checked before any resource is
     * resolved.
     */
    boolean isSmartRepo(String repoKey);
}
