package org.talleto.lock.service;

/**
 * The standard and non-standard implementations cover disjoint lock categories, so each lock is
 * released by one strategy only.
 */
public interface ReleaseLockStrategy {
    /**
     * Releases orphaned locks, i.e. locks owned by servers that are not considered active.
     */
    void releaseOrphaned();

    /**
     * Releases locks whose lease time has expired.
     */
    void releaseExpired();
}
