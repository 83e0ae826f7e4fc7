package org.talleto.component;

import org.talleto.api.component.ComponentDetails;
import org.talleto.repo.RepoPath;

/**
 * Fetches package details based on a given repository path
 */
public interface RepoComponentDetailsFetcher {
    /**
     * Computes the component details for the given repository path.
     */
    ComponentDetails calcComponentDetails(RepoPath repoPath);
}
