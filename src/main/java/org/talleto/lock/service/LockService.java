package org.talleto.lock.service;

/**
 * Maintenance operations that each release a different kind of stale lock: expired, orphaned,
 * owner-specific or stuck.
 */
public interface LockService {
    /**
     * Cleanups. Releases expired locks for all locks.
     */
    void releaseExpiredLocks();

    /**
     * Releases orphan locks that belong to non-existing servers.
     */
    void releaseOrphanLocks();

    /**
     * Releases all locks for a given server ID.
     *
     * @param serverId ID of the server whose locks should be released
     */
    void releaseAllLocksByOwner(String serverId);

    /**
     * Resets stuck locks that have been locked for too long.
     */
    void releaseStuckLocks();
}
