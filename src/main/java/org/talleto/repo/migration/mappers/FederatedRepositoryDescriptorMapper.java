/*
 * Adds the federation's member list to the local repository config that the base mapper builds,
 * under the FEDERATED kind.
 */
package org.talleto.repo.migration.mappers;

import java.util.ArrayList;
import java.util.Map;

import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.repo.RepoDetailsType;

/**
 * Maps a federated repository descriptor as a local one, with the members of its federation.
 */
public class FederatedRepositoryDescriptorMapper extends LocalRepositoryDescriptorMapper<FederatedRepoDescriptor> {

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.FEDERATED;
    }

    @Override
    protected Map<String, Object> buildRepoTypeConfig(FederatedRepoDescriptor descriptor) {
        Map<String, Object> federatedConfig = super.buildRepoTypeConfig(descriptor);
        // A new list holding the same member objects, so later changes to the descriptor's list do
        // not alter the mapped config.
        federatedConfig.put("federatedMembers", new ArrayList<>(descriptor.getFederatedMembers()));
        return federatedConfig;
    }
}
