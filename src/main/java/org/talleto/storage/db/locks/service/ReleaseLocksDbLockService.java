package org.talleto.storage.db.locks.service;

import java.util.Set;

/**
 * Frees database locks that nobody will release: those of servers that are gone and those held past their
 * lease.
 */
public interface ReleaseLocksDbLockService {

    /**
     * Releases the locks owned by servers not in {@code activeServers}, in every category but the excluded.
     */
    void releaseOrphanLocksExcludingServersAndCategories(Set<String> activeServers, Set<String> excludedCategories);

    /**
     * Releases the locks of the category owned by servers not in {@code activeServers}.
     */
    void releaseOrphanLocksByCategoryExcludingServers(Set<String> activeServers, String category);

    /**
     * Releases the locks taken more than {@code leaseTimeMillis} milliseconds ago, in every category but the
     * excluded.
     */
    void releaseExpiredLocksExcludingCategories(Set<String> excludedCategories, long leaseTimeMillis);

    /**
     * Releases the locks of the category taken more than {@code leaseTimeMinutes} minutes ago.
     */
    void releaseExpiredLocksByCategory(String category, long leaseTimeMinutes);
}
