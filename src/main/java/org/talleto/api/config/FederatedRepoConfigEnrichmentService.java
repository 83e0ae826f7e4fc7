package org.talleto.api.config;

/**
 * Moves the member lists of stored federated repository configs from their old location to the
 * federation config.
 */
public interface FederatedRepoConfigEnrichmentService {

    void enrichColdFederatedReposBlobs();
}
