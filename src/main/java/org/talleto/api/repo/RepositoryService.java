package org.talleto.api.repo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import jakarta.annotation.Nullable;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.model.BasicRepoConfig;
import org.talleto.model.LocalConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;

/**
 * The repositories of this server: their configs and descriptors by key and type, and the items
 * stored in them. Lookups return null for unknown keys.
 */
public interface RepositoryService {

    // ---- existence

    boolean existsByRepoKey(String repoKey);

    /**
     * @return true when a repository of this key exists (any type)
     */
    boolean repoExists(String repoKey);

    /**
     * @return true when a repository of that type has this key
     */
    boolean existsByType(RepoDetailsType type, String repoKey);

    boolean isRemoteRepoExist(String repoKey);

    /**
     * @return true when any stored file has this sha1 checksum
     */
    boolean existsBySha1(String sha1);

    /**
     * @return true when the repository stores at least one file
     */
    boolean isRepoContainsFiles(String repoKey);

    /**
     * @return true for system repositories that are managed outside this server's own features
     */
    boolean isExternalSystemRepo(String repoKey);

    // ---- keys and configs

    /**
     * @return the keys of all repositories, cache repositories included
     */
    Set<String> getAllRepoKeys();

    /**
     * @return the light view (key, type, package type) of every repository config
     */
    Collection<BasicRepoConfig> getAllBasicRepoConfigsView();

    @Nullable
    RepoConfig getRepoConfigByKey(String repoKey);

    @Nullable
    RepoConfig repoConfigByKey(String repoKey);

    @Nullable
    RemoteRepoConfig getRemoteRepoConfigByKey(String repoKey);

    @Nullable
    RemoteRepoConfig remoteRepoConfigByKey(String repoKey);

    /**
     * @return the config of a local or federated repository
     */
    @Nullable
    LocalConfig localOrFederatedRepoConfigByKey(String repoKey);

    /**
     * @return the config of a local or federated repository
     */
    @Nullable
    RepoConfig getLocalOrFederatedRepoConfigByKey(String repoKey);

    /**
     * @return the configs of local, federated and remote-cache repositories
     */
    List<RealRepoConfig> getLocalFederatedAndCachedRepoConfigs();

    List<VirtualRepoConfig> getVirtualRepoConfigs();

    /**
     * Creates the local repository, or replaces the config of the existing one of that key.
     */
    void upsertRepoConfig(LocalRepoConfig repoConfig);

    // ---- descriptors

    @Nullable
    RepoDescriptor repoDescriptorByKey(String repoKey);

    /**
     * @return the descriptor of a local, federated or cache repository
     */
    @Nullable
    LocalRepoDescriptor localFederatedOrCachedRepoDescriptorByKey(String repoKey);

    @Nullable
    VirtualRepoDescriptor virtualRepoDescriptorByKey(String repoKey);

    // ---- items

    /**
     * @throws ItemNotFoundRuntimeException when nothing is stored at the path
     */
    ItemInfo getItemInfo(RepoPath repoPath);

    /**
     * @return the download statistics of the file, null when it was never downloaded
     */
    @Nullable
    StatsInfo getStatsInfo(RepoPath repoPath);

    /**
     * Deletes the item at the path (a folder with its content).
     */
    BasicStatusHolder undeploy(RepoPath repoPath);
}
