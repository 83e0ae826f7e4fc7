package org.talleto.concurrent;

import lombok.Getter;

/**
 * Lock categories that do not follow the standard grace time and lease of the lock cleanup: each one carries
 * its own orphan grace time and lease (in minutes), and says whether its locks may be released when the lease
 * has passed.
 */
@Getter
public enum NonStandardLockCategory {
    /**
     * Cluster-wide singleton tasks and their stop/pause markers. A task may run for hours, so the lock is never
     * released by lease, only when its owning server is gone.
     */
    CLUSTER_SINGLETON("cluster_singleton", 5, 0, false),
    /**
     * Repository deletion: one deletion per repository key at a time. Released by lease after a day at most.
     */
    REPO_DELETION("repo_deletion", 5, 24 * 60, true);

    private final String name;
    private final long orphanLockGraceTimeMinutes;
    private final long lockLeaseTimeMinutes;
    private final boolean expirable;

    NonStandardLockCategory(String name, long orphanLockGraceTimeMinutes, long lockLeaseTimeMinutes,
            boolean expirable) {
        this.name = name;
        this.orphanLockGraceTimeMinutes = orphanLockGraceTimeMinutes;
        this.lockLeaseTimeMinutes = lockLeaseTimeMinutes;
        this.expirable = expirable;
    }
}
