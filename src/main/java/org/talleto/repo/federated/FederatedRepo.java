/*
 * Combines the local and storing repository contracts, both typed by the federated descriptor and
 * config, with import and export support. It adds one query for whether the repository is active.
 */
package org.talleto.repo.federated;

import org.talleto.api.config.ImportableExportable;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.StoringRepo;

/**
 * Contract for federated repositories.
 */
public interface FederatedRepo extends LocalRepo<FederatedRepoDescriptor, FederatedRepoConfig>
        , StoringRepo<FederatedRepoDescriptor, FederatedRepoConfig>
        , ImportableExportable {

    boolean isActive();
}
