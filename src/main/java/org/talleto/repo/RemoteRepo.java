package org.talleto.repo;

import jakarta.annotation.Nullable;

import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.model.RemoteRepoConfig;

/**
 * A repository that fetches content from a remote URL and keeps it in its cache repository.
 */
public interface RemoteRepo<T extends RemoteRepoDescriptor, C extends RemoteRepoConfig> extends RealRepo<T, C> {

    String getUrl();

    /**
     * @return the cache repository, null when the repository does not store artifacts locally
     */
    @Nullable
    LocalCacheRepo getLocalCacheRepo();

    boolean isStoreArtifactsLocally();

    /**
     * @return true when the repository is configured offline
     */
    boolean isOffline();

    /**
     * @return true when the repository is taken offline for a while after failing to reach its URL
     */
    boolean isAssumedOffline();

    boolean isBlackedOut();

    /**
     * Forgets what the in-memory caches know about a path (and below it, when removeSubPaths is true).
     */
    void removeFromCaches(String path, boolean removeSubPaths);

    /**
     * Forgets everything the in-memory caches (missed paths, retrieval times) know.
     */
    void clearCaches();
}
