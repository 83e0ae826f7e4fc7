package org.talleto.api.config;

import jakarta.annotation.Nullable;

import org.talleto.model.RepoConfig;
import org.talleto.threadlocal.cache.SupplierWithError;

/**
 * The repository config service as the program's own flows use it.
 */
public interface InternalRepositoryConfigService extends RepositoryConfigService {

    /**
     * @return the config, without permission or visibility checks, or null when it does not exist
     */
    @Nullable
    RepoConfig getRepoConfigByKeyNoValidationChecks(String repoKey);

    /**
     * Stores a changed config without running the change interceptors or emitting events.
     */
    void updateRepoConfigSilently(RepoConfig repoConfig);

    void deleteRepoConfig(String repoKey);

    /**
     * Drops the repo config cache and loads it again from the database.
     */
    void rebuildRepoConfigCache();

    /**
     * Runs {@code supplier} with a per-thread cache of the configs it resolves (see the repo config
     * cache).
     */
    <T, Y extends Exception> T runWithVirtualResolveConfigCache(String virtualRepoKey,
            SupplierWithError<T, Y> supplier) throws Y;
}
