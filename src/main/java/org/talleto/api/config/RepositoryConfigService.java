package org.talleto.api.config;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import jakarta.annotation.Nullable;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoDetailsType;

/**
 * The stored repository configurations: look-ups (served from the repo config cache) and
 * updates (run through the repo config change interceptors).
 */
public interface RepositoryConfigService {

    @Nullable
    RepoConfig getRepoConfigByKey(String repoKey);

    @Nullable
    VirtualRepoConfig getVirtualRepoConfigByKey(String repoKey);

    @Nullable
    FederatedRepoConfig getFederatedRepoConfigByKey(String repoKey);

    Collection<RepoConfig> getAllRepoConfigs();

    List<RepoConfig> getRepoConfigsByType(RepoDetailsType repoType);

    List<RepoConfig> getRepoConfigsByPackageType(RepoType packageType);

    Set<String> getRepoConfigKeysByType(Set<RepoDetailsType> repoTypes);

    boolean exists(String repoKey);

    boolean existsByRepoKey(String repoKey);

    /**
     * Creates the configs that do not exist yet and updates the others.
     *
     * @param skipValidation whether the change validators are skipped
     */
    void bulkUpsertRepoConfigs(List<? extends RepoConfig> repoConfigs, boolean skipValidation);

    /**
     * Re-reads all repository configs from the database.
     */
    void reloadRepoConfigs();
}
