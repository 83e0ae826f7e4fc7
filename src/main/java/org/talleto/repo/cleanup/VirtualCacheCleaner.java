package org.talleto.repo.cleanup;

import org.talleto.model.VirtualRepoConfig;

/**
 * cleanCache returns the number of cached items it removed.
 */
public interface VirtualCacheCleaner {
    long cleanCache(VirtualRepoConfig repoConfig);

    /**
     * Used to determine whether this cache cleaner should run for the given repository
     */
    boolean shouldRun(VirtualRepoConfig repoConfig);
}
