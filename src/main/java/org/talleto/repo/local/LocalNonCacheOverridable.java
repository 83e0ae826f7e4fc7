package org.talleto.repo.local;

import org.talleto.repo.LocalRepo;

/**
 * A single check that decides whether an existing path in a local repo may be replaced.
 */
public interface LocalNonCacheOverridable {
    /**
     * Check if the provided path in a local repo can be overridden (replaced).
     *
     * @param localRepo The local repo to check
     * @param path      An absolute repo path
     * @return True if this path is already deployed and can be overridden
     */
    boolean isOverridable(LocalRepo localRepo, String path);
}
