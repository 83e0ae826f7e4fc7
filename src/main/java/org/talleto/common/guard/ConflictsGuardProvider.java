package org.talleto.common.guard;

import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Gives the locks of one category, shared by all servers of the installation (e.g. keyed by a
 * package path), so that only one of them works on a key at a time.
 */
public interface ConflictsGuardProvider<K> {

    ConflictsGuard<K> getConflictsGuard(String category);
}
