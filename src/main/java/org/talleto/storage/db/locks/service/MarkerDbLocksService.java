package org.talleto.storage.db.locks.service;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Locks kept as rows of the locks table: one row per (category, key), owned by a server. A lock held by one
 * owner is refused to any other until it is released or expires.
 */
public interface MarkerDbLocksService {

    /**
     * Tries to take the lock of the key in the category for the owner, waiting up to the timeout. True when
     * the owner holds it afterwards (taking it again by the same owner in the same thread succeeds; another
     * thread of the same owner is refused like any other holder).
     */
    boolean tryToLock(String category, String key, String owner, long timeout, TimeUnit timeUnit)
            throws InterruptedException;

    /**
     * Releases the lock when the owner holds it.
     */
    void unlock(String category, String key, String owner);

    /**
     * Releases the lock whoever holds it.
     */
    void forceUnlock(String category, String key);

    /**
     * True when someone holds the lock of the key.
     */
    boolean isLocked(String category, String key);

    /**
     * The keys of the category that the owner holds.
     */
    Set<String> lockedKeys(String category, String owner);

    /**
     * True when a key of the category starts with the prefix and is not the excluded one. With
     * {@code fuzzyExclusion} every key containing the excluded text is left out, otherwise only the key
     * equal to it.
     */
    boolean isLockedByPrefixExcluding(String category, String prefix, String excluded, boolean fuzzyExclusion);
}
