package org.talleto.addon.federated;

import java.util.Set;

import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.repo.db.DbLocalRepo;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.MissingRestAddonException;
import org.springframework.stereotype.Component;

/**
 * Federation is not installed in this edition: no federated repository is built, none is unstable or in
 * conflict, and the pairing tokens answer with the interface's refusal.
 */
@Component
public class FederatedRepoAddonImpl implements FederatedRepoAddon {

    @Override
    public FederatedRepo createFederatedRepo(InternalRepositoryService repositoryService,
            FederatedRepoDescriptor descriptor, FederatedRepoConfig config,
            DbLocalRepo<FederatedRepoDescriptor, FederatedRepoConfig> dbLocalRepo) {
        throw new MissingRestAddonException();
    }

    @Override
    public Set<String> getUnstableRepositories() {
        return Set.of();
    }

    @Override
    public Set<String> getImportConflictsErrors() {
        return Set.of();
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
