package org.talleto.api.config;

import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.annotation.Nullable;

import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;

/**
 * The config look-ups that resolving the members of virtual repositories needs.
 */
public interface VirtualRepoConfigResolverService {

    @Nullable
    VirtualRepoConfig getVirtualRepoConfigByKey(String repoKey);

    Set<String> getAllRepoConfigKeys();

    /**
     * @return the configs of {@code repoKeys} that exist, in the order of the virtual repository's
     * member list
     */
    LinkedHashSet<RepoConfig> getRepoConfigsByKeysInSpecificOrder(VirtualRepoConfig virtualRepoConfig,
            Set<String> repoKeys);
}
