// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.concurrency;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs work under a lock of a {@link ConflictsGuard}.
 */
public class LockingUtilImpl {

    private static final Logger log = LoggerFactory.getLogger(LockingUtilImpl.class);

    /**
     * Runs the work only if the key's lock can be taken at once, and releases it afterwards; while
     * another holder (e.g. another server) has the lock, the work is skipped.
     *
     * @return true when the work ran
     */
    public <K> boolean clusterExclusive(ConflictsGuard<K> conflictsGuard, K key, Runnable work) {
        boolean locked;
        try {
            locked = conflictsGuard.tryToLock(key, 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug("Interrupted while locking {}", key);
            return false;
        }
        if (!locked) {
            log.debug("Lock {} is held elsewhere, skipping", key);
            return false;
        }
        try {
            work.run();
            return true;
        } finally {
            conflictsGuard.unlock(key);
        }
    }
}
