// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.service;

import org.jfrog.common.concurrency.ConflictsGuard;

/**
 * Hands out the guard whose locks keep two callers from computing the same cache entry at once.
 */
@FunctionalInterface
public interface HeavyQueryCacheConflictsGuardProvider {

    ConflictsGuard<String> getConflictsGuard();
}
