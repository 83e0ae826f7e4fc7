/*
 * Gives access to a repository's configuration, typed as the RepoConfig subtype S.
 */
package org.talleto.repo.service;

import org.talleto.model.RepoConfig;

public interface MutableRepo<S extends RepoConfig> {
    S getMutableRepoConfig();
}
